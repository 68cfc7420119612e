/*
 * Static helpers for building photo file names, fixed-width location strings, numbers with a set
 * number of decimals, checking dd.MM.yyyy dates, and turning the filter fields of
 * DbDescrColumns.DbStructure into an SQL condition. createSqlWhere uses toNumericLiteral to drop
 * numeric filters that are not numbers. The helpers hold no state of their own; createSqlWhere
 * depends only on the current contents of DbDescrColumns.DbStructure.
 */
package com.dravolio.dbs2;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class SomeUsefulFunctions {
    
    // Function for making the name of photo file
    static public String createNamePhotoFile(long idOfDbs, long dataId, String columnName)
    {
        StringBuilder sb = new StringBuilder("");
        String sDbsId = String.valueOf(idOfDbs);
        String sDataId = String.valueOf(dataId);
        
        // The database id is left-padded with zeros to at least three digits; longer ids pass
        // through whole. The data id is appended without padding.
        int l = sDbsId.length();
        for(int i = 1; i<=3-l;i++)
        {
            sb.append("0");
        }
        
        sb.append(sDbsId);
        sDbsId = sb.toString();
        
        // The builder is emptied and reused to assemble the full name.
        sb.delete(0, sb.length());
        sb.append("photo");
        sb.append(sDbsId);
        sb.append(sDataId);
        // columnName must have at least five characters, or substring throws
        // StringIndexOutOfBoundsException; only the part from index 5 on is used. Example: ids 7
        // and 42 with columnName "abcde12" give "photo" + "007" + "42" + "12" + ".jpg" =
        // "photo0074212.jpg".
        sb.append(columnName.substring(5));
        sb.append(".jpg");
        
        return sb.toString();

    }
    
    
    /**
     * Формирование значения локации, на основе локализованных строк широты и долготы
     * @param sLatitude  строка широты
     * @param sLongitude строка долготы
     * @return  результирующая строка в виде локации (см. описание структуры колонок)
     */
    static public String createValueLocation(String sLatitude, String sLongitude)
    {
        
        StringBuilder sb = new StringBuilder("");
        
        // Parsing only checks the input; the stored result is built from the input strings, not
        // from the parsed numbers.
        double latitude = 0.0D;
        double longitude = 0.0D;
        boolean isOk = true;
        
        try {
            // широта
            latitude = Double.parseDouble(sLatitude);
            longitude = Double.parseDouble(sLongitude);

        } catch (Exception e) {
            isOk = false;
        }
        
        // Both strings must parse as doubles, and a null string also fails here. The latitude must
        // lie in [-90, 90] and the longitude in [-180, 180]. Otherwise the result is "".
        if (!isOk)
        {
            return "";
        }
        else
        {
            // координаты корретны
            if (latitude<-90 || latitude > 90)
            {
                return "";
            }
            if (longitude<-180 || longitude > 180)
            {
                return "";
            }

            // Широта [20 симв.] + Долгота [20 simv.]
            if (sLatitude.length()>20)
            {
                sLatitude = sLatitude.substring(0,20);
            }
            if (sLongitude.length()>20)
            {
                sLongitude = sLongitude.substring(0,20);
            }

            // сформировал координаты
            sb.append(sLatitude);

            // Each part, cut above to at most 20 characters, is padded with spaces to exactly 20,
            // so a valid result is always 40 characters: "55.75" and "37.62" give "55.75" plus 15
            // spaces, then "37.62" plus 15 spaces.
            int l = sLatitude.length();
            for(int i = 1; i<=20-l;i++)
            {
                sb.append(" ");
            }

            sb.append(sLongitude);

            l = sLongitude.length();
            for(int i = 1; i<=20-l;i++)
            {
                sb.append(" ");
            }

            return sb.toString();
        }
    }
    
    /**
     * daValue - double value to convert
     * dPrecision - precision format
     */
    static public String doubleToStringWithPrecision(double dValue, long dPrecision)
    {
        String sValue = "";
        // A negative precision returns the empty string.
        if (dPrecision>=0)
        {
            // For precision 2 the format is "%.2f", so 3.14159 becomes "3.14".
            String sFormat = "%."+String.valueOf(dPrecision).trim()+"f";
            sValue = String.format(sFormat, dValue);
            // String.format uses the default locale, which may write a comma as the decimal
            // separator; it is turned into a dot so the result reads the same everywhere. %f adds
            // no grouping separators, so no other comma can appear.
            sValue = sValue.replace(',', '.');
        }
        return sValue;
    }
    
    // проверка на корректность строки как даты
    static public boolean strIsValidDate(String sDate)
    {
        // sDate must not be null. The length test demands the full two-digit day and month form,
        // so "1.2.2020" is rejected here.
        if (sDate.length()!=10)
            return false;
        
        
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        // A day or month out of range, such as 31.02 or month 13, fails instead of rolling over.
        sdf.setLenient(false);
        try
        {
            // Only validity matters, so the parsed date is discarded.
            sdf.parse(sDate);
        }
        catch (ParseException e)
        {
            return false;
        }
        return true;
        
    }
    
    /**
     * Builds the filter from the column_where_* fields of each DbStructure entry. Every condition
     * is prefixed with " and ", so a non-empty result starts with " and " and must follow an
     * existing condition; with no filters set the result is empty.
     */
    static public String createSqlWhere()
    {
        //where
        StringBuilder where = new StringBuilder();

        int countFields = DbDescrColumns.DbStructure.size();
        boolean setDateNotEmpty = false;

        where.append("");
        for (int i=0;i<countFields; i++)
        {
            // Reset for each column, so the 8-character check is added at most once per date
            // column even when day, month and year are all filtered.
            setDateNotEmpty = false;
            if (DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_DATE)
            {
                // The stored date is read as 8 characters, with year at 1-4, month at 5-6 and day
                // at 7-8. A day filter with sign ">" and value 15 on column X adds " and
                // length(trim(X))=8 and cast(substr(X,7,2) as integer)>15"; a blank sign or a
                // value of 0 or less adds nothing.
                if (DbDescrColumns.DbStructure.get(i).column_where_date_day_sign.trim().length()>0 && DbDescrColumns.DbStructure.get(i).column_where_date_day_value > 0)
                {
                    if (!setDateNotEmpty)
                    {
                        where.append(" and ");
                        where.append("length(trim(");
                        where.append(DbDescrColumns.DbStructure.get(i).column_name);
                        where.append("))=8");
                        setDateNotEmpty = true;
                    }
                    
                    where.append(" and ");
                    where.append("cast(substr(");
                    where.append(DbDescrColumns.DbStructure.get(i).column_name);
                    where.append(",7,2)");
                    where.append(" as integer)");
                    where.append(DbDescrColumns.DbStructure.get(i).column_where_date_day_sign);
                    where.append(DbDescrColumns.DbStructure.get(i).column_where_date_day_value);
                }
                if (DbDescrColumns.DbStructure.get(i).column_where_date_month_sign.trim().length()>0 && DbDescrColumns.DbStructure.get(i).column_where_date_month_value > 0)
                {
                    if (!setDateNotEmpty)
                    {
                        where.append(" and ");
                        where.append("length(trim(");
                        where.append(DbDescrColumns.DbStructure.get(i).column_name);
                        where.append("))=8");
                        setDateNotEmpty = true;
                    }

                    where.append(" and ");
                    where.append("cast(substr(");
                    where.append(DbDescrColumns.DbStructure.get(i).column_name);
                    where.append(",5,2)");
                    where.append(" as integer)");
                    where.append(DbDescrColumns.DbStructure.get(i).column_where_date_month_sign);
                    where.append(DbDescrColumns.DbStructure.get(i).column_where_date_month_value);
                }
                if (DbDescrColumns.DbStructure.get(i).column_where_date_year_sign.trim().length()>0 && DbDescrColumns.DbStructure.get(i).column_where_date_year_value > 0)
                {
                    if (!setDateNotEmpty)
                    {
                        where.append(" and ");
                        where.append("length(trim(");
                        where.append(DbDescrColumns.DbStructure.get(i).column_name);
                        where.append("))=8");
                        setDateNotEmpty = true;
                    }

                    where.append(" and ");
                    where.append("cast(substr(");
                    where.append(DbDescrColumns.DbStructure.get(i).column_name);
                    where.append(",1,4)");
                    where.append(" as integer)");
                    where.append(DbDescrColumns.DbStructure.get(i).column_where_date_year_sign);
                    where.append(DbDescrColumns.DbStructure.get(i).column_where_date_year_value);
                }
            }

            // date column without a value: only the empty-value comparison
            if (DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_DATE && DbDescrColumns.DbStructure.get(i).column_where_value.length()==0)
            {
                // Sign "=" keeps only empty dates and ">" only non-empty ones; any other sign adds
                // nothing. The continue skips the general branch, while the day, month and year
                // parts added above still apply.
                if (DbDescrColumns.DbStructure.get(i).column_where_sign.equalsIgnoreCase("=") || DbDescrColumns.DbStructure.get(i).column_where_sign.equalsIgnoreCase(">"))
                {
                    where.append(" and ");
                    where.append(DbDescrColumns.DbStructure.get(i).column_name);
                    where.append(DbDescrColumns.DbStructure.get(i).column_where_sign);
                    where.append("''");
                }
                continue;
            }

            // An empty filter value adds nothing. REAL columns compare the column name plus "r"
            // against the number, and text-like columns match the column name plus "u" with a
            // contains pattern.
            if (DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_TEXT || DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_WEB_SITE || DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_EMAIL || DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_DATE || DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_PHONE_NUMBER || DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_INTEGER || DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_REAL)
            {
                if (DbDescrColumns.DbStructure.get(i).column_where_value.length()<=0)
                    continue;

                // DATE and INTEGER filters also need a comparison sign; without one the column is
                // skipped.
                if (DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_DATE || DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_INTEGER)
                {
                    if (DbDescrColumns.DbStructure.get(i).column_where_sign.trim().length()==0)
                        continue;
                }

                String numericValue = null;
                if (DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_INTEGER || DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_DATE || DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_REAL)
                {
                    // A value that is not a number drops the whole condition instead of reaching
                    // the SQL.
                    numericValue = toNumericLiteral(DbDescrColumns.DbStructure.get(i).column_where_value);
                    if (numericValue == null)
                        continue;
                }

                where.append(" and ");
                // Empty values are excluded before the cast. Example: sign ">=" and value "10" on
                // column X give " and length(trim(X))>0 and CAST(X as integer)>=10".
                if (DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_INTEGER || DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_DATE)
                {
                    where.append("length(trim(");
                    where.append(DbDescrColumns.DbStructure.get(i).column_name);
                    where.append("))>0");

                    where.append(" and ");
                    where.append("CAST(");
                    where.append(DbDescrColumns.DbStructure.get(i).column_name);
                    where.append(" as integer)");
                    where.append(DbDescrColumns.DbStructure.get(i).column_where_sign);
                    where.append(numericValue);
                }
                else if (DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_REAL)
                {
                    where.append(DbDescrColumns.DbStructure.get(i).column_name+"r");
                    where.append(DbDescrColumns.DbStructure.get(i).column_where_sign);
                    where.append(numericValue);
                }
                else
                {
                    where.append(DbDescrColumns.DbStructure.get(i).column_name+"u");
                    where.append(" like '%");
                    // quotes are doubled so the value stays inside the SQL literal
                    where.append(DbDescrColumns.DbStructure.get(i).column_where_value.replace("'", "''"));
                    where.append("%'");
                }
            }
            else if (DbDescrColumns.DbStructure.get(i).column_type == DbDescrColumns.TYPE_COLUMN_BOOLEAN)
            {
                if (DbDescrColumns.DbStructure.get(i).column_where_value.length()<=0)
                    continue;

                where.append(" and ");

                where.append("length(trim(");
                where.append(DbDescrColumns.DbStructure.get(i).column_name);
                where.append("))");
                // Value "1" keeps rows whose trimmed value is non-empty; any other non-empty value
                // keeps rows whose value is empty.
                if (DbDescrColumns.DbStructure.get(i).column_where_value.compareTo("1")==0)
                {
                    where.append(">0");
                }
                else
                {
                    where.append("=0");
                }
            }

        }
        return where.toString();
    }

    // numeric filter value as a plain SQL number literal, or null if it is not a number
    private static String toNumericLiteral(String value)
    {
        try
        {
            // BigDecimal accepts a signed decimal number, with or without an exponent, and
            // toPlainString writes it without the exponent: " 12.50 " becomes "12.50" and "1e3"
            // becomes "1000", while text such as "abc" throws NumberFormatException and gives
            // null.
            return new BigDecimal(value.trim()).toPlainString();
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

}
