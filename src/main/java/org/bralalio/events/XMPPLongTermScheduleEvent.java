/*
 * Immutable event value with two boolean flags, set once in the constructor and read back through
 * the getters; nothing here acts on them.
 */
package org.bralalio.events;

public class XMPPLongTermScheduleEvent {

    private final boolean mStopAlarm;

    private final boolean mTriggerShortTerm;

    public XMPPLongTermScheduleEvent(boolean stopAlarm, boolean triggerShortTerm){
        mStopAlarm = stopAlarm;
        mTriggerShortTerm = triggerShortTerm;
    }

    public boolean isStopAlarm() {
        return mStopAlarm;
    }

    public boolean isTriggerShortTerm(){
        return mTriggerShortTerm;
    }
}
