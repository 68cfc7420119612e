package com.dravolio.dbs2;

import java.util.ArrayList;

/**
 * Process-wide state shared by activities and dialogs. The fields are never reset automatically,
 * so each caller must set what it needs, for example lastSelectedColumn (a real column name),
 * lastSelectedValue and wait_for, before opening CorrValueTextDialog. CorrValueTextForStructure
 * set to true makes that dialog hide Send and use an unsigned integer keyboard.
 */
public class DbDescrColumns {
	// Values of types
	public static final int TYPE_COLUMN_TEXT = 0;
	/**
	 * The codes have gaps, for example 3 then 11 then 21. Compare against these constants, never
	 * against ranges.
	 */
	public static final int TYPE_COLUMN_INTEGER = 1;
	public static final int TYPE_COLUMN_REAL = 2;
	public static final int TYPE_COLUMN_DATE = 3;
	public static final int TYPE_COLUMN_PHONE_NUMBER = 11;
	public static final int TYPE_COLUMN_LOCATION = 12;
	public static final int TYPE_COLUMN_WEB_SITE = 13;
	public static final int TYPE_COLUMN_PHOTO = 14;
	public static final int TYPE_COLUMN_EMAIL = 15;
	public static final int TYPE_COLUMN_BOOLEAN = 16;
	public static final int TYPE_COLUMN_CALC = 21;
	public static final int TYPE_COLUMN_FILE = 25;
	
	
	// Request codes for started activities
	public static final int REQUEST_CODE_CONTACTS_LIST = 1;
	public static final int REQUEST_CODE_PICK_FILE = 2;
	
	// Variables for wait_for
    public static final int WAIT_FOR_NOTHING = 0;
	/**
	 * Tells the code which pending operation a dialog result belongs to. CorrValueTextDialog uses
	 * it to choose suggestions and to strip whitespace, independently of StartCorrValueTextFor.
	 */
	public static final int WAIT_FOR_DATA_INSERT_NEW_RECORD = 1;
	public static final int WAIT_FOR_DATA_UPDATE_VALUE_TEXT = 2;
	public static final int WAIT_FOR_DATA_UPDATE_VALUE_PHONE_NUMBER = 3;
	public static final int WAIT_FOR_DATA_UPDATE_VALUE_INTEGER = 4;
	public static final int WAIT_FOR_DATA_UPDATE_VALUE_DATE = 5;
	public static final int WAIT_FOR_DATA_UPDATE_VALUE_BOOLEAN = 6;
	public static final int WAIT_FOR_DATA_UPDATE_VALUE_REAL = 7;
	public static final int WAIT_FOR_DATA_UPDATE_VALUE_FILE = 8;
	public static final int WAIT_FOR_DATA_DELETE_RECORD = 11;
	public static final int WAIT_FOR_STRUCTURE_UPDATE_COLUMN_RUS_NAME = 13;
	public static final int WAIT_FOR_STRUCTURE_UPDATE_COLUMN_TYPE = 14;
	public static final int WAIT_FOR_STRUCTURE_UPDATE_NUMBER_SORT = 15;
	public static final int WAIT_FOR_STRUCTURE_UPDATE_NAME_DB = 16;
	public static final int WAIT_FOR_BACKUP = 17;
	public static final int WAIT_FOR_RESTORE = 18;
	public static final int WAIT_FOR_DELETE_DB = 19;
	public static final int WAIT_FOR_ADD_PHONE_CONTACTS = 21;
	public static final int WAIT_FOR_DATA_EXPORT_CSV = 22; 
	public static final int WAIT_FOR_DATA_IMPORT_CSV = 23; 
	public static final int WAIT_FOR_STRUCTURE_ADD_FIELD = 101; 
	public static final int WAIT_FOR_STRUCTURE_DEL_FIELD = 102; 
	public static final int WAIT_FOR_STRUCTURE_UPDATE_COLUMN_BARCODE = 103; 
	public static final int WAIT_FOR_STRUCTURE_UPDATE_COLUMN_FORMULA = 104; 

	
	// variable for DataBaseId

	public static long DataBaseId = 0;
	
	public static boolean isBarcode = false;
	
	public static boolean isBarcodeForTextFields = false;
	
	public static String DataBaseRusName = "";

	//variable for Structure Db
	
	public static ArrayList<DbDescrColumn> DbStructure = new ArrayList<DbDescrColumn>(); 
	
	// variables for sort grid
	public static String column_sort_name = "value01";
	public static String column_sort_asc = "ASC";
	public static long column_sort_type = 0;

	
	// variable for last selected
	// Selected column in grid
	public static String lastSelectedColumn = "";

	// Selected Id in grid
	public static long lastSelectedId = 0;
	
	// Rusname Selected column in grid
	public static String lastSelectedColumnRusName = "";

	// Selected value in grid
	public static String lastSelectedValue = "";
		
	// Selected type of column in grid
	public static long lastSelectedColumnType = 0;
	
	// Last selected precision
	public static long lastSelectedColumnPrecision = 0;
	
	// selected formula in grid
	public static String lastSelectedColumnFormula = "";
	public static String lastSelectedColumnFormulaRus = "";

	
	// Alert Edit text and picture
	public static boolean CorrValuePictureFirstStart = false;
	
	// Type of call to CorrValueText 
	public static final int START_CORR_VALUE_TEXT_FOR_TEXT = 0;
	/**
	 * StartCorrValueTextFor takes one of these values and selects validation and keyboard in
	 * CorrValueTextDialog. The values are not in order (REAL is 8 after the CSV codes 6 and 7),
	 * but they must stay distinct because they are compared by equality.
	 */
	public static final int START_CORR_VALUE_TEXT_FOR_INTEGER = 1;
	public static final int START_CORR_VALUE_TEXT_FOR_PHONE_NUMBER = 2;
	public static final int START_CORR_VALUE_TEXT_FOR_WEB_SITE = 3;
	public static final int START_CORR_VALUE_TEXT_FOR_DATE = 4;
	public static final int START_CORR_VALUE_TEXT_FOR_EMAIL = 5;
	public static final int START_CORR_VALUE_TEXT_FOR_REAL = 8;
	public static final int START_CORR_NAME_FILE_CSV_FOR_EXPORT = 6;
	public static final int START_CORR_NAME_FILE_CSV_FOR_IMPORT = 7;
	
	// Type of call to CorrValueText 
	public static int StartCorrValueTextFor = START_CORR_VALUE_TEXT_FOR_TEXT;

	// File is not found
	public static final byte FILE_NOT_FOUND = 2;
	
	// Returned By Dialog Value
	public static boolean CorrValueTextToSave = false;
	/**
	 * Written by CorrValueTextDialog on both Save and Cancel. Only the value matching the edited
	 * type is meaningful, and the long and double values may be left from an earlier edit.
	 */
	public static String CorrValueTextNewStringValue = "";
	public static long CorrValueTextNewLongValue = 0;
	public static double CorrValueTextNewDoubleValue = 0;
	
	// variable screen wait for structure or for data
	public static boolean CorrValueTextForStructure = false;
	
	// boolean wait for correct column as boolean as...
	public static boolean NewBooleanValueForStructure = false; 
	
	// At the moment we wait...
	public static int wait_for = WAIT_FOR_NOTHING;
	
	// Column name for location
	public static String NameColumnForLocation = "";
	
	// variable for HelpBrowser title
	public static String itemForHelp ="";
	public static String langForHelp ="";

	// Default Width = 400
	public static int COLUMN_WIDTH = 400;

	// ZOOM scales for google maps  
	public static float lastZoomForLocations = 17;
	public static float lastZoomForLocation = 17;
	
	// variable to check directions of move column
	public static byte corrStructureMoveUpDown = 0;
	
	// is or not Google Play Services Available
	public static boolean GooglePlayServicesAvailable = false;
	
	// for SetFilter
	public static final int SCAN_START_FROM_SHOW_DB_GRID = 0;
	public static final int SCAN_START_FROM_SET_FILTER = 1;
	
	public static int scanStartFrom = SCAN_START_FROM_SHOW_DB_GRID;
	
	public static int savedIdForSetFilter = 0;
	
	// Boolean to run CorrValueDate from Filter
	public static boolean corrValueDateRunFromFilter = false;
	
	// varibles corrected column
	public static String correctedCell_column_name = "";
	public static long correctedCell_DataId = 0;

	// whatDelete variable
    public static final byte DELETE_NOTHING = 0;
    public static final byte DELETE_ONE_RECORD = 1;
    public static final byte DELETE_ALL_SELECTED_RECORDS = 2;

	public static byte whatDelete = DELETE_NOTHING;

	
	// codeReturn variable
    public static final byte OK = 0;
    public static final byte SOMETHING_IS_WRONG = 1;

	/**
	 * Starts as 0, which equals OK.
	 */
	public static byte codeReturn = OK;
	
	// Text for exception
	public static String textException = "";
	
	// Progress dialog commands
    public static final int START_PROGRESSDIALOG = 0;
    public static final int STOP_PROGRESSDIALOG = 1;
	public static String calcColumnUsingField = "";
	
	// Intent action for selecting a file
	public static final String INTENT_ACTION_SELECT_FILE = "SELECT_FILE_ACTION";
	
}
