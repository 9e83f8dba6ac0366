package data;

import au.lorronia.EMJsonParser;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Parse callback that passes each parsed item and its index to Alerts._lambda$_GetAlerts$0. It
 * also passes the date, three maps and three lists given at construction. The argument order must
 * match that method's parameter order.
 */
public final class _$$Lambda$Alerts$7nu98A1dtnBdfi3TO7BvQTTZlps implements EMJsonParser.AUIParseEvent {
    private final Date capturedDate;
    private final Map capturedMap1;
    private final Map capturedMap2;
    private final Map capturedMap3;
    private final List capturedList1;
    private final List capturedList2;
    private final List capturedList3;

    public _$$Lambda$Alerts$7nu98A1dtnBdfi3TO7BvQTTZlps(Date date, Map map, Map map2, Map map3, List list, List list2, List list3) {
        this.capturedDate = date;
        this.capturedMap1 = map;
        this.capturedMap2 = map2;
        this.capturedMap3 = map3;
        this.capturedList1 = list;
        this.capturedList2 = list2;
        this.capturedList3 = list3;
    }

    /**
     * Called once per parsed item.
     */
    @Override // au.lorronia.EMJsonParser.AUIParseEvent
    public final void _OnItemParsed(Map map, int i) throws Exception {
        Alerts._lambda$_GetAlerts$0(this.capturedDate, this.capturedMap1, this.capturedMap2, this.capturedMap3,
                this.capturedList1, this.capturedList2, this.capturedList3, map, i);
    }
}
