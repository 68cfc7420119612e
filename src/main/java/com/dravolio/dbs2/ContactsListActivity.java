/*
 * Hosts the contact list and the contact detail fragment and writes a chosen phone number into the
 * database. A contact picked in the list is passed to the detail fragment, which loads that
 * contact's numbers. Tapping a number starts a worker thread that locks the screen orientation and
 * saves the number through DBAdapter into the record and column named by the static fields of
 * DbDescrColumns. The Handler shows a progress dialog while it runs, then closes the activity. The
 * outcome goes back through DbDescrColumns.codeReturn and textException, not through the result
 * code.
 */
package com.dravolio.dbs2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

public class ContactsListActivity extends FragmentActivity implements
        ContactsListFragment.OnContactsInteractionListener,
       ContactDetailFragment.OnContactsSelectNumberListener {

    /**
     * Null when the current layout has no R.id.contact_detail fragment, which is why both list
     * callbacks check it before use.
     */
    private ContactDetailFragment mContactDetailFragment;
    /**
     * Created in onCreate on the main thread, so handleMessage runs on the UI thread even though
     * the worker thread sends the messages.
     */
    Handler mHandler;
    ProgressDialog mProgressDialog;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_list_activity);

        mContactDetailFragment = (ContactDetailFragment) getSupportFragmentManager().findFragmentById(R.id.contact_detail);
        // Создаем хендлер для вышлавливания сообщений о создании и закрытии
        // прогрессбара. 
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case DbDescrColumns.START_PROGRESSDIALOG:
                    // The dialog is built only on the first START message and reused after that.
                    if (mProgressDialog == null){
                        mProgressDialog = new ProgressDialog(ContactsListActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
                        mProgressDialog.setTitle(getResources().
                       		    getString(R.string.wait));
                        mProgressDialog.setMessage(getResources().
                       		    getString(R.string.savingInDatabase));
                    }
                    mProgressDialog.show();
                    break; 
                case DbDescrColumns.STOP_PROGRESSDIALOG: 
                    if (mProgressDialog!=null)
                    	mProgressDialog.dismiss();
                	// STOP always finishes with RESULT_OK, whether the save worked or not; the
                	// caller must read DbDescrColumns.codeReturn to tell them apart.
                	setResult(Activity.RESULT_OK,null);
                	finish();
  				break;
                default:
                    break;
                }
            }
        };
    }

    @Override
    public void onContactSelected(Uri contactUri) {
        if (mContactDetailFragment != null) {
            mContactDetailFragment.setContact(contactUri);
        }
    }

    @Override
    public void onSelectionCleared() {
        if (mContactDetailFragment != null) {
            // Passing null makes the detail fragment show its empty view and clear the old name
            // and numbers.
            mContactDetailFragment.setContact(null);
        }
    }

    /**
     * Вызывается когда телефонный номер выбран в списке.
     * Это срабатывает когда пользователь выбрал номер телефона на холсте.
     * 
     * @param phoneNumber Номер телефона выбранного контакта
     */
	public void onPhoneNumberSelected(String phoneNumber) {
		/*
		 * Запоминает выбранный телефонный номер и сохраняет его в БД
		 * для выбранного поля
		 */
		DbDescrColumns.CorrValueTextNewStringValue = phoneNumber;
		
		// Запускаем новый поток
	    Thread t = new Thread(new Runnable() {
	        
	       	public void run() {
               // The finally block below always sends STOP and restores sensor rotation, whether
               // the update returns an error text or throws.
               try {
                   //Сбрасываем флаг выхода в исходное положение
                   DbDescrColumns.codeReturn = 0;
                   //фиксируем текущую ориентацию экрана на время сохранения
                   int prevOrientation = getResources().getConfiguration().orientation;
                   // Configuration reports 2 for landscape and 1 for portrait; locking the current
                   // one keeps a rotation from recreating the activity during the save.
                   if(prevOrientation==2) {
                 	  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                   } else if (prevOrientation==1){
                 	  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                   } else{
                 	  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                   }
                   //Запускаем прогрессбар
                   mHandler.sendEmptyMessage(DbDescrColumns.START_PROGRESSDIALOG); 
                   DBAdapter db = new DBAdapter(ContactsListActivity.this);
                   db.open();
                   
                   String errorText = db.updateValueText(
                		   DbDescrColumns.lastSelectedId,DbDescrColumns.lastSelectedColumn, DbDescrColumns.CorrValueTextNewStringValue);
                   db.close();
                   // An empty error text means success; any other text sets codeReturn to 1 and is
                   // kept for display.
                   if (errorText.length()>0) {
                	   DbDescrColumns.codeReturn = 1;
                	   DbDescrColumns.textException = errorText;
                   }

                } catch (Exception e) {
                  // A thrown exception is reported the same way as an error text: codeReturn 1
                  // plus the exception message.
                  DbDescrColumns.codeReturn = 1;
                  DbDescrColumns.textException = e.getMessage();
                }
               finally{
            	    //Закрываем прогрессбар диалог
            	    mHandler.sendEmptyMessage(DbDescrColumns.STOP_PROGRESSDIALOG); 
            	    //Возвращаем поворот экрана по датчику.
            	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
               }
            }
        });
        t.start(); // Запускаем
    }
}
