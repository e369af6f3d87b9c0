/*
 * Comma separated values: joins values into one line, quoting a value that holds a comma, a double quote or a
 * line break (its double quotes doubled).
 */
package oracle.dbtools.rt.csv;

public abstract class CommaSeparatedValues
{
    private CommaSeparatedValues()
    {
    }

    /**
     * @param values the values; a null value is written as an empty field
     * @return the values as one comma separated line
     */
    public static String string(String... values)
    {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
            {
                line.append(',');
            }
            line.append(field(values[i]));
        }
        return line.toString();
    }

    private static String field(String value)
    {
        if (value == null)
        {
            return "";
        }
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0)
        {
            return value;
        }
        return '"' + value.replace("\"", "\"\"") + '"';
    }
}
