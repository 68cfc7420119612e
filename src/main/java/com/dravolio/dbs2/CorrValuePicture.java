/*
 * Shows, replaces, stores, shares and removes the picture kept for one column of one record.
 * onCreate copies the database id, record id and column from DbDescrColumns and derives from them,
 * via SomeUsefulFunctions.createNamePhotoFile, the name of a file in the app's private files
 * directory; readImage loads that file into the ImageView. Picking from the gallery and capturing
 * with the camera both come back through onActivityResult, which only replaces the shown bitmap.
 * Nothing is written until saveImage (into the private file) or saveImageInGallery runs. Buttons,
 * the options menu and a context menu on the Save button all reach the same methods, and deletion
 * waits for a YesNoDialogFragment answer delivered to onFinishYesNoDialog.
 */
package com.dravolio.dbs2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The YesNoDialogFragment reports the user's delete confirmation back through this listener
 * interface.
 */
public class CorrValuePicture extends FragmentActivity implements YesNoDialogFragment.YesNoDialogListener{
	/**
	 * These request codes let onActivityResult tell a gallery result from a camera result.
	 */
	private static final int REQUEST_CODE_GALLERY = 1;
	private static final int REQUEST_CODE_PHOTO = 2;
	final int TYPE_PHOTO = 1;
	final int TYPE_VIDEO = 2;
	private ImageView imageView;
	/**
	 * Holds the bitmap currently shown. readImage and onActivityResult recycle the previous one
	 * when they replace it.
	 */
	private Bitmap bitmap;
	private static final int MENU_SAVE_IN_DATABASE = Menu.FIRST+10;
	private static final int MENU_SAVE_IN_GALLERY = Menu.FIRST+11;
	long DbsId, DataId;
	String column_name;
	String column_rus_name;
	/**
	 * The picture is read, written, deleted and shared under this one name inside getFilesDir().
	 */
	private	String nameFile = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.corr_value_picture);
		imageView = (ImageView) findViewById(R.id.image);
		DbsId = DbDescrColumns.DataBaseId;
		DataId = DbDescrColumns.lastSelectedId;
		column_name = DbDescrColumns.lastSelectedColumn;
		column_rus_name = DbDescrColumns.lastSelectedColumnRusName;
		
		nameFile = SomeUsefulFunctions.createNamePhotoFile(DbsId, DataId, column_name);
		setTitle(column_rus_name);
		
		Button btnPhoto = (Button) findViewById(R.id.btnPhoto);
		// The camera writes its capture to external storage, so the Photo button is hidden unless
		// that storage is mounted and the device has a camera.
		if(Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED)==0)
		{
		   if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		     btnPhoto.setVisibility(View.GONE);
		}
		else
		{
			btnPhoto.setVisibility(View.GONE);
		}
		
		// The stored picture is loaded only when CorrValuePictureFirstStart is set.
		if (DbDescrColumns.CorrValuePictureFirstStart) readImage();
		else DbDescrColumns.CorrValuePictureFirstStart = false;
		
		Button btnSave = (Button) findViewById(R.id.btnSave);
		// Registered so that onClick can open this context menu with the two save choices.
		registerForContextMenu(btnSave);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.corr_value_picture, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) { 
		  // Each menu item calls the same method as the matching button in onClick.
		  if (item.getItemId() == R.id.mnuGetFromGallery) 	{		pickImage();		  }
		  else if (item.getItemId() == R.id.mnuPhoto) 		{		startCamera();		  } 
		  else if (item.getItemId() == R.id.mnuSaveInDatabase) {	saveImage();		  }
		  else if (item.getItemId() == R.id.mnuSaveInGallery) 	{ 	saveImageInGallery();	}
		  else if (item.getItemId() == R.id.mnuDelPicture) 	{		removePicture();	  }
		  else if (item.getItemId() == R.id.mnuSendPicture) 	{		sendImage();		  }
		  
        return super.onOptionsItemSelected(item); 
   } 
	
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	    {
		 menu.add(0, MENU_SAVE_IN_DATABASE, 0, getResources().getString(R.string.mnuSaveInDatabase));
		 menu.add(0, MENU_SAVE_IN_GALLERY, 0, getResources().getString(R.string.mnuSaveInGallery));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The context menu offers only the two save targets; other ids fall through to the
		// superclass.
		switch (item.getItemId()) { 
	    case MENU_SAVE_IN_DATABASE: 
	    	saveImage(); 
	        break; 
	    case MENU_SAVE_IN_GALLERY: 
	    	saveImageInGallery(); 
	        break; 
	    }
		return super.onContextItemSelected(item); 
	    
	}
	
	@SuppressWarnings("deprecation")
	private void startCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(Environment.getExternalStorageDirectory(), "MyPhoto.jpg");
		Uri outputFileUri = Uri.fromFile(file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		startActivityForResult(intent, REQUEST_CODE_PHOTO);  
	}  
	
	/**
	 * Opens a confirmation dialog that cannot be cancelled; the file is deleted only when
	 * onFinishYesNoDialog receives true.
	 */
	private void removePicture(){
		FragmentManager fragmentManager = getSupportFragmentManager();
		YesNoDialogFragment yesnoDialog = new YesNoDialogFragment();
	     yesnoDialog.setCancelable(false); 
	     yesnoDialog.setDialogTitle(getResources().getString(R.string.delPhoto));
	     yesnoDialog.show(fragmentManager, "yes/no dialog");
    }
	 
	/**
	 * The Save button opens the context menu instead of saving directly, so the user picks between
	 * the database and the gallery.
	 */
	public void onClick(View v) {
		 if (v.getId() == R.id.btnGetFromGallery) 		{		pickImage();		  }
		 else if (v.getId() == R.id.btnPhoto) 			{		startCamera();		  } 
		 else if (v.getId() == R.id.btnDel) 			{		removePicture();	  }
		 else if (v.getId() == R.id.btnSend) 			{		sendImage();		  }
		 else if (v.getId() == R.id.btnSave) 	 {
			 Button btnSave = (Button) findViewById(R.id.btnSave);
			 openContextMenu(btnSave);
		 }	
		 else if (v.getId() == R.id.btnHelp)  {
			DbDescrColumns.itemForHelp = "CorrValuePicture";
			FragmentManager fragmentManager = getSupportFragmentManager();
			ShowHelp helpDialog= new ShowHelp();
			helpDialog.show(fragmentManager, "show help");
			}
	 }
	 
	 /**
	  * Removes the stored file if it exists and blanks the view. Any exception is ignored.
	  */
	 public void delImage()	{
			try {
				String fPath = getFilesDir().getAbsolutePath()+"/"+nameFile;
				File myFile = new File(fPath);
				if (myFile.exists()) myFile.delete();
				imageView.setImageBitmap(null);
				} catch (Exception e) {}
		}
	 
	 /**
	  * Sends only when a stored file exists; otherwise nothing happens.
	  */
	 public void sendImage() {
		 try {
			 String fPath = getFilesDir().getAbsolutePath()+"/"+nameFile;
			 File file = new File(fPath);
			 if(file.exists()){
				 Intent i = new Intent(Intent.ACTION_SEND);
				 i.setType("plain/text");
				 i.putExtra(android.content.Intent.EXTRA_SUBJECT, DbDescrColumns.lastSelectedColumnRusName);
				 i.putExtra(android.content.Intent.EXTRA_TEXT, "Photo");
				 // The photo file is private: the receiver reads it through PhotoProvider, with
				 // read access to this one Uri.
				 i.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + PhotoProvider.AUTHORITY + "/" + nameFile));
				 i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				 startActivity(Intent.createChooser(i, "Send email..."));
			 	}
				}
			 catch (Exception e) {
				 Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				 }
		}
	 
	 public void pickImage() {
		 	// ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for any image that can be opened as a
		 	// stream; the result comes back under REQUEST_CODE_GALLERY.
		 	Intent i = new Intent();
		    i.setType("image/*");
		    i.setAction(Intent.ACTION_GET_CONTENT);
		    i.addCategory(Intent.CATEGORY_OPENABLE);
		    startActivityForResult(i, REQUEST_CODE_GALLERY);
		 }
	 
	 /**
	  * Reads the whole private file into a byte array and decodes it. Failures, such as no stored
	  * file yet, are swallowed, and the stream is closed in finally.
	  */
	 public void readImage() {
		 BufferedInputStream bStream = null;
		 try {
			 
				if (bitmap != null)  bitmap.recycle();

				FileInputStream fileInputStream = openFileInput(nameFile);   
				bStream = new BufferedInputStream(fileInputStream);
				byte[] bMapArray= new byte[bStream.available()];
				bStream.read(bMapArray);
				bitmap = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
				imageView.setImageBitmap(bitmap);
				} catch (Exception e) {
				} finally {
					try { if(bStream != null) bStream.close(); } catch (Exception e) {}
				}
		}
	 
	 /**
	  * Writes the picture now shown, whatever its source, as a JPEG at quality 100 into the
	  * private file. The cast assumes the view holds a BitmapDrawable.
	  */
	 public void saveImage()	{
			FileOutputStream fileOutputStream = null;
			try {
				BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
				bitmap = drawable == null ? null : drawable.getBitmap();
				// The stored file is opened, and so emptied, only when there is a picture to write.
				if (bitmap != null)		{
					fileOutputStream = openFileOutput(nameFile, MODE_PRIVATE); 
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
					fileOutputStream.close();
					Toast.makeText(this, getResources().getString(R.string.savedInFile) + " "+nameFile, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				} finally {
					try { if (fileOutputStream != null) fileOutputStream.close(); } catch (Exception e) {}
				}
		}
	 
	 /**
	  * Adds the shown picture to the system image store, titled with the column name and with an
	  * empty description.
	  */
	 public void saveImageInGallery()	{
			try {
				BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
				bitmap = drawable == null ? null : drawable.getBitmap();
				if (bitmap != null)		{
					// insertImage gives null when the gallery did not take the picture.
					if (MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, column_rus_name,"") != null)
						Toast.makeText(this, getResources().getString(R.string.savedInGallery), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
						}
				} catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
		}
	 
	 @Override
	 @SuppressWarnings("deprecation")
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	     // Results other than RESULT_OK, such as the user backing out, leave the picture
	     // unchanged. A gallery result comes from intent.getData(), while a camera result ignores
	     // the intent and reads the file written by startCamera.
	     if ((requestCode == REQUEST_CODE_GALLERY  || requestCode == REQUEST_CODE_PHOTO) && resultCode == RESULT_OK) 	{
	    	 File file = new File(Environment.getExternalStorageDirectory(), "MyPhoto.jpg");
	    	 Uri outputFileUri = Uri.fromFile(file);
		    try 	{
		    	// If opening the stream throws, bitmap still refers to this old picture and
		    	// nothing is recycled.
		    	Bitmap oldBitmap = bitmap;
		    	
		        InputStream inputStream = null;
		        Uri pictureGetFromUri;
		    	if (requestCode == REQUEST_CODE_GALLERY)    pictureGetFromUri = intent.getData();
		    	else pictureGetFromUri = outputFileUri;
		        inputStream = getContentResolver().openInputStream(pictureGetFromUri); 
		        bitmap = BitmapFactory.decodeStream(inputStream);
		        inputStream.close();
		        
		        imageView.setImageBitmap(bitmap);               
		        // The old picture is released only once the view no longer shows it.
		    	if (oldBitmap != null)  oldBitmap.recycle();
		    	} 
		  	catch (Exception e) {
		  		Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		  	}
	     } 	
	}

	@Override
	public void onFinishYesNoDialog(boolean state) {	
		if (state)
			delImage();
		}
}
