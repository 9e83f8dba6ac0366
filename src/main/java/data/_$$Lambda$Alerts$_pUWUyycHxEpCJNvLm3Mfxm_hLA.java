package data;

import au.lorronia.EMJsonParser;

import java.util.List;
import java.util.Map;

/**
 * Parse callback for security alerts. It passes the two maps and three lists given at
 * construction, then the item and its index, to Alerts._lambda$_GetSecurityAlerts$2 in that order.
 */
public final class _$$Lambda$Alerts$_pUWUyycHxEpCJNvLm3Mfxm_hLA implements EMJsonParser.AUIParseEvent {
    private final Map capturedMap1;
    private final Map capturedMap2;
    private final List capturedList1;
    private final List capturedList2;
    private final List capturedList3;

    public _$$Lambda$Alerts$_pUWUyycHxEpCJNvLm3Mfxm_hLA(Map map, Map map2, List list, List list2, List list3) {
        this.capturedMap1 = map;
        this.capturedMap2 = map2;
        this.capturedList1 = list;
        this.capturedList2 = list2;
        this.capturedList3 = list3;
    }

    @Override // au.lorronia.EMJsonParser.AUIParseEvent
    public final void _OnItemParsed(Map map, int i) throws Exception {
        Alerts._lambda$_GetSecurityAlerts$2(this.capturedMap1, this.capturedMap2, this.capturedList1,
                this.capturedList2, this.capturedList3, map, i);
    }
}
