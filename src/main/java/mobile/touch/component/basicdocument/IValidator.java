/*
 * One check of one object, optionally tied to a list DataRow.
 */
package mobile.touch.component.basicdocument;

import zallatia.data.DataRow;

public interface IValidator 
{
    boolean validate() throws Exception;
	DataRow getDataRow();
	Object getValidateObject();
	boolean equals(Object o);
}
