/*
 * Declares the "options" table with a text name as primary key and a text value. LinkedHashMap
 * keeps the columns in insertion order.
 */
package unnamed;

import com.dralevan.griddlersplus.db.AGrTableData;

import java.util.LinkedHashMap;

public class OptionsTable extends AGrTableData {
    public OptionsTable() {
        super("options", new LinkedHashMap(){{
            put("name", "text primary key");
            put("value", "text");
        }});
    }

    /**
     * Empty override: nothing is taken from the given table.
     */
    @Override
    public void takeoverBaseData(AGrTableData aGrTableData) {
    }
}
