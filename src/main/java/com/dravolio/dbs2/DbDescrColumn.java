/*
 * Describes one column of a database structure, holding its stored name, type code, display name,
 * sort position, barcode setting, precision, formula, and filter conditions, all as public mutable
 * fields.
 */
package com.dravolio.dbs2;

public class DbDescrColumn {
	public long structureId = 0;
	public String column_name = "";
	public long column_type = 0;
	public String column_rus_name = "";
	public long column_number_sort = 0;
	public long column_barcode = 0;
	public long column_precision = 0;
	public String column_formula = "";
	
	public boolean column_visible = true;
	public boolean column_sum = false;
	
	// column_where
	public String column_where_value = "";
	public String column_where_sign = "";
	
	public String column_where_date_day_sign = "";
	public int column_where_date_day_value = 0;
	
	public String column_where_date_month_sign = "";
	public int column_where_date_month_value = 0;

	public String column_where_date_year_sign = "";
	public int column_where_date_year_value = 0;
	
	/**
	 * The parameters come in a different order than the fields: precision is fourth, before the
	 * display name, so callers must pass arguments in this order.
	 */
	public DbDescrColumn(long sId, String cName, long cType, long cPrecision, String cRusName, long cNumberSort, long cBarcode,
			String cFormula){
		structureId = sId;
		column_name = cName;
		column_type = cType;
		column_rus_name = cRusName;
		column_number_sort = cNumberSort;
		column_barcode = cBarcode;
		column_precision = cPrecision;
		column_formula = cFormula; 
	}
	
	/**
	 * Returns the display name, so an ArrayAdapter listing these objects shows that name.
	 */
	@Override
    public String toString() {
		return column_rus_name;
	}
};
