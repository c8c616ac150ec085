package com.tellerix.android.util;

import java.util.List;

public class DbUtils {

	/**
	 * Builds a parenthesized, comma separated list of quoted elements to be used
	 * after IN in a SQL where clause.
	 * 
	 * Example: "('element_1','element_2')"
	 * 
	 * @param elementsList the elements to list
	 * @return the list string, or null if the list is null or empty
	 */
	public static String buildSqlWhereInClause(List<String> elementsList) {

		String sqlWhereInClause = null;

		if (elementsList != null && elementsList.size() > 0) {
			StringBuilder sb = new StringBuilder();

			sb.append("(");

			boolean isAfterFirst = false;

			// Example: ["a", "b'c"] becomes ('a','b''c').
			for (String element : elementsList) {
				// The comma goes before every element except the first, so there is no trailing
				// comma.
				if (isAfterFirst) {
					sb.append(",");
				} else {
					isAfterFirst = true;
				}

				// escape single quotes so an element cannot end the SQL literal
				String escaped = element != null ? element.replace("'", "''") : null;
				sb.append("'" + escaped + "'");
			}

			sb.append(")");

			sqlWhereInClause = sb.toString();
		}
		
		return sqlWhereInClause;
	}

}
