package com.dravolio.dbs2;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows one contact's name and phone numbers. Each number is a button, and a tap passes that
 * number to the host activity. Loader 1 (ContactDetailQuery) loads the name and loader 2
 * (ContactAddressQuery) loads the phone rows.
 */
public class ContactDetailFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private Uri mContactUri; // Стандартный URI провайдера контактов для
                             // контакта, чья информация будет отображаться

    private OnContactsSelectNumberListener mOnContactsSelectNumberListener; // Интерфейс делегата событий

    /**
     * The URI goes into the fragment arguments so it survives the fragment being recreated.
     * onActivityCreated reads it back under EXTRA_CONTACT_URI.
     */
    public static ContactDetailFragment newInstance(Uri contactUri) {
        final ContactDetailFragment fragment = new ContactDetailFragment();

        // Создаем и заполняем аргументы
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_CONTACT_URI, contactUri);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * mContactUri must be set before the loaders restart, because onCreateLoader builds both
     * queries from it. restartLoader discards any load still running for the previous contact. A
     * null URI shows the empty view, removes the phone rows and blanks the name.
     */
    public void setContact(Uri contactLookupUri) {
        // Сохраняем контактный URI
        mContactUri = contactLookupUri;

        if (contactLookupUri != null) {
            // Если URI контакта не пустой, прячем чистый вид
            mEmptyView.setVisibility(View.GONE);

            // Запускаем загрузчик для
            // ContactDetailQuery.QUERY_ID
            getLoaderManager().restartLoader(ContactDetailQuery.QUERY_ID, null,
                    this);

            // Запускаем загрузчик для
            // ContactAddressQuery.QUERY_ID
            getLoaderManager().restartLoader(ContactAddressQuery.QUERY_ID,
                    null, this);
        } else {
            // URI контакта равен нулю, а значит запрос не сделан. Показываем
            // чистый вид.
            mEmptyView.setVisibility(View.VISIBLE);
            // Очищаем увеличение
            mDetailsLayout.removeAllViews();
            // Очищаем имя контакта
            if(mContactName!=null)
            	mContactName.setText("");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Заполняем разметку
        View detailView = inflater.inflate(R.layout.contact_detail_fragment,
                container, false);

        // Получаем объекты пользовательского интерфейса
        mDetailsLayout = (LinearLayout) detailView
                .findViewById(R.id.contact_details_layout);
        mEmptyView = (TextView) detailView.findViewById(android.R.id.empty);
        mContactName = (TextView) detailView.findViewById(R.id.contact_name);
        mContactName.setVisibility(View.VISIBLE);

        return detailView;
    }

    /**
     * Saved state takes precedence over the arguments. After recreation the last selected URI is
     * restored, even if it was null, instead of the one passed to newInstance.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Если сохранённого состояния нет
        if (savedInstanceState == null) {
            // Проверяем есть ли соответствующие аргументы для этого фрагмента
            // содержащие Uri контакта
            Uri contactUri = null;
            if (getArguments() != null) {
                contactUri = (Uri) getArguments().getParcelable(
                        ContactDetailFragment.EXTRA_CONTACT_URI);
            }
            setContact(contactUri);
        } else {
            // Устанавливаем контактный Uri в Uri сохраненного экземпляра
            setContact((Uri) savedInstanceState
                    .getParcelable(ContactDetailFragment.EXTRA_CONTACT_URI));
        }
    }

    /**
     * The cast happens here so that a host that does not implement the listener fails at attach
     * time, not on the first tap of a number.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Присваиваем слушатель объекту OnContactsSelectNumberListener,
            // связанного с действием
            mOnContactsSelectNumberListener = (OnContactsSelectNumberListener) activity;
        } catch (ClassCastException e) {
            // Если активити не реализует данный интерфейс - возвращаем
            // исключение
            throw new ClassCastException(activity.toString()
                    + " must implement OnContactsInteractionListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null URI is stored as is, so a cleared selection stays cleared after recreation.
        outState.putParcelable(ContactDetailFragment.EXTRA_CONTACT_URI,
                mContactUri);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
        case ContactDetailQuery.QUERY_ID:
            loader = new CursorLoader(getActivity(), mContactUri,
                    ContactDetailQuery.PROJECTION, null, null, null);
            break;
        case ContactAddressQuery.QUERY_ID:
            // The phone rows are read from the contact URI with the path segment "data" appended.
            // SELECTION keeps only rows with the phone MIME type, and column data1 holds the
            // number.
            Uri contentUri = Uri.withAppendedPath(mContactUri, "data");

            loader = new CursorLoader(getActivity(), contentUri,
                    ContactAddressQuery.PROJECTION, ContactAddressQuery.SELECTION,
                    null, null);
            break;
        }
        // Any id other than 1 or 2 gets a null loader.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A load can finish after the selection was cleared. Its rows are ignored so the empty
        // view stays as it is.
        if (mContactUri == null)
            return;

        switch (loader.getId()) {
        case ContactDetailQuery.QUERY_ID:
            // Объявляем имя контакта
            String contactName = null;

            // If the cursor has no row, the previously shown name is left unchanged.
            if (data.moveToFirst()) {
                // Читаем имя контакта из курсора
                contactName = data.getString(ContactDetailQuery.DISPLAY_NAME);

                if (mContactName != null) {
                    // Пишем имя контакта в TextView
                    mContactName.setText(contactName);
                }
            }
            break;
        case ContactAddressQuery.QUERY_ID:
            // One LayoutParams object is shared by all rows. The old rows are removed before new
            // ones are added, so a reload replaces the list instead of appending to it.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // Удаляем старые запросы
            mDetailsLayout.removeAllViews();

            LinearLayout itemLayout;
            String phoneNumber;
            if (data.moveToFirst()) {
                do {
                    // Читаем номер телефона из курсора
                    phoneNumber = data.getString(ContactAddressQuery.NUMBER);

                    // Создаем новый LinearLayout
                    itemLayout = buildPhoneLayout(phoneNumber);
                    /*
                     * Добавляет itemLayout в родительское представление (mDetailsLayout)
                     * методом addView().Здесь берется массив созданных элементов
                     * разметки по одному,определенному запросом
                     */
                    mDetailsLayout.addView(itemLayout, layoutParams);

                } while (data.moveToNext());
                // Если курсор пуст, контакт не имеет соответствующих данных
            } else {
                // Добавляем пустое значение в mDetailsLayout
                itemLayout = buildEmptyPhoneLayout();
                // A contact without phone numbers still gets exactly one row: a button with no
                // text.
                mDetailsLayout.addView(itemLayout, layoutParams);
            }
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    // Набор постоянных величин для запросов в БД контактов
    public interface ContactDetailQuery {

        // Инициалирует идент. параметра для загрузчика, представляющий
        // CursorLoader, используемый ContactDetailFragment
        final static int QUERY_ID = 1;

        // Индекс столбца, содержащего отображаемое имя
        final static int DISPLAY_NAME = 1;

        // В качестве проекции для запроса устанавливаются ключи
        final static String[] PROJECTION = { "_id", "display_name" };

        // Ключ столбца таблицы содержащей выбранные значения
        final static int ID = 0;

    }

    // Набор постоянных величин о запросах в таблице данных
    public interface ContactAddressQuery {

        // Инициалирует идент. параметра для загрузчика, представляющий
        // CursorLoader, используемый ContactDetailFragment
        final static int QUERY_ID = 2;

        // В качестве проекции для запроса устанавливаются ключи
        final static String[] PROJECTION = { "_id", "data1" };

        // Ключ столбца таблицы, содержащей данные об адресе
        final static int ID = 0;

        // Индекс столбца с номером телефона
        final static int NUMBER = 1;

        // Инструкция SQL, возвращающая только строки с номерами телефонов
        final static String SELECTION = "mimetype='vnd.android.cursor.item/phone_v2'";

    }

    public static final String EXTRA_CONTACT_URI = "com.dravolio.dbs2.EXTRA_CONTACT_URI";

    private LinearLayout mDetailsLayout; // Содержит поля увеличения для
                                         // контакта
    private TextView mEmptyView; // Пишет что контакт не выбран
    private TextView mContactName; // Поле содержит имя выбранного контакта

    /**
     * Интерфейс делегатов событий. Все действия, содержащие ContactDetailFragment,
     * должны реализовать данный интерфейс. 
     */
    public interface OnContactsSelectNumberListener {
        /**
         * Обратный вызов, который вызывается при выборе номера телефона
         */
        public void onPhoneNumberSelected(String number);
    }

    /**
     * Возвращает представление макета без номера телефона, когда
     * ContactAddressQuery.SELECTION не возвращает ни одной строки
     * @return Собранный LinearLayout
     */
    private LinearLayout buildEmptyPhoneLayout() {
        /*
         * Возвращает buildPhoneLayout с нулевым номером телефона в качестве
         * параметра.
         */
        return buildPhoneLayout(null);
    }

    /**
     * Создает и возвращает представление макета, содержащее номер телефона
     * контакта Если номер телефона равен нулю, то увеличение будет показывать
     * пустой TextView.
     * 
     * @param phoneNumber
     *            Телефонный номер для отображения или null для отображения
     *            пустого TextView.
     * @return Собранный LinearLayout.
     */
    private LinearLayout buildPhoneLayout(String phoneNumber) {
        /*
         * Заполняет разметку contact_detail_item.xml, используя DetailsLayout
         * в качестве родительского представления.
         */
        LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(
                getActivity()).inflate(R.layout.contact_detail_item,
                mDetailsLayout, false);

        // Получает основной элемент интерфейса для view
        Button phoneNumberView = (Button) itemLayout
                .findViewById(R.id.contact_detail_item);

        // Помещает телефонный номер в TextView для просмотра
        phoneNumberView.setText(phoneNumber);
 
        // The click handler reads the number back from the button text, so the shown text is
        // exactly what gets passed on. The textless row passes an empty string.
        phoneNumberView.setOnClickListener(onPhoneNumberClickListener);
        // Кнопка получает фокус только вне сенсорного режима
        phoneNumberView.setFocusable(true);
        // In touch mode the first tap clicks the button instead of only focusing it. Focus is
        // still available for keyboard or D-pad navigation.
        phoneNumberView.setFocusableInTouchMode(false);
        return itemLayout;

    }

	private final View.OnClickListener onPhoneNumberClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			Button clickedView = (Button) v;
			String phoneNumberText = clickedView.getText().toString();

			// The listener is assigned in onAttach, and a host without it never gets past that
			// point.
			mOnContactsSelectNumberListener
					.onPhoneNumberSelected(phoneNumberText);
		}
	};

}
