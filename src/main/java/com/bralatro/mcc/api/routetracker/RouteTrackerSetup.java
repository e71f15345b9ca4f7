/*
 * Defines the route-type and trigger bit flags and bundles the timing and trigger settings for one
 * tracking session. Route types and triggers are single-bit masks, so several can be combined in
 * one int or long. triggerToString maps a single trigger bit back to the name RoutePoint writes
 * into its XML.
 */
package com.bralatro.mcc.api.routetracker;

//** A class to specify the desired operations of the Route Tracker.
public class RouteTrackerSetup {
    /**
     * Route types are single bits from 0x01 to 0x800. The default routeType of 1 is
     * ROUTE_TYPE_ROAD.
     */
    public static final int ROUTE_TYPE_ROAD = 0x00000001;
    public static final int ROUTE_TYPE_RAIL = 0x00000002;
    public static final int ROUTE_TYPE_WALK = 0x00000004;
    // buildings
    public static final int ROUTE_TYPE_BUILDING_HOME = 0x00000008;
    public static final int ROUTE_TYPE_BUILDING_WORK = 0x00000010;
    public static final int ROUTE_TYPE_BUILDING_COUNTRY_HOUSE = 0x00000020;
    public static final int ROUTE_TYPE_BUILDING_MALL = 0x00000040;
    public static final int ROUTE_TYPE_BUILDING_CAFE = 0x00000080;
    public static final int ROUTE_TYPE_BUILDING_SCHOOL = 0x00000100;
    public static final int ROUTE_TYPE_BUILDING_SPORTS = 0x00000200;
    public static final int ROUTE_TYPE_BUILDING_OTHER = 0x00000400;
    public static final int ROUTE_TYPE_BUILDING_CABINET = 0x00000800;

    /**
     * Listed in the same order as the route-type bits above, so entry n lines up with the flag 1
     * << n; for example, index 3, building_home, pairs with 0x08.
     */
    public static final String ROUTE_TYPE_VALUES[] = {
        "route_road",
        "route_rail",
        "route_walk",
        "building_home",
        "building_work",
        "building_country",
        "building_mall",
        "building_cafe",
        "building_school",
        "building_sports",
        "building_other",
        "building_cabinet"
    };

    //** Params
    //* Trigger values define the types of events that can cause a route point snapshot to be taken.
    public static final String TRIGGER_TIMER = "timer";
    public static final int TRIGGER_TIMER_MASK = 0x01;
    public static final String TRIGGER_CELL_CHANGE = "cell_change";
    public static final int TRIGGER_CELL_CHANGE_MASK = 0x02;
    public static final String TRIGGER_SIGNAL_CHANGE = "signal_change";
    public static final int TRIGGER_SIGNAL_CHANGE_MASK = 0x04;
    public static final String TRIGGER_SERVICE_STATE_CHANGE = "service_state_change";
    public static final int TRIGGER_SERVICE_STATE_CHANGE_MASK = 0x08;
    public static final String TRIGGER_CALL_STATE_CHANGE = "call_state_change";
    public static final int TRIGGER_CALL_STATE_CHANGE_MASK = 0x10;
    public static final String TRIGGER_LOCATION_CHANGE = "location_change";
    // The following items are used by RoutePoint
    public static final String TRIGGER_SPEED_TEST = "speed_test";
    public static final int TRIGGER_SPEED_TEST_MASK = 0x20;
    public static final String TRIGGER_SPEED_TEST_FAILURE = "speed_test_failure";
    public static final int TRIGGER_SPEED_TEST_FAILURE_MASK = 0x40;

    // Public members
    public int routeType = 1;
    public long snapshotInterval = 10000L;       // Interval between snapshots in milliseconds.
    public long speedtestInterval = 300000L;     // Interval between tests in milliseconds.
    public long speedtestTimeout = 15000L;       // Maximum duration of each speedtest.
    /**
     * The default 33 is 0x21, the timer bit 0x01 combined with the speed-test bit 0x20.
     */
    public long snapshotTriggers = 33L;          // A bit-mask defining the events that can trigger a snapshot.

    /**
     * Arguments are stored as given with no range checks. triggers is the last argument even
     * though snapshotTriggers is declared before the speed-test fields.
     */
    public RouteTrackerSetup (int routeType, long snapshotInterval, long speedTestInterval, long speedTestTimeout, long triggers) {
        this.routeType = routeType;
        this.snapshotInterval = snapshotInterval;
        this.snapshotTriggers = triggers;
        this.speedtestInterval = speedTestInterval;
        this.speedtestTimeout = speedTestTimeout;
    }

    //** Methods
    // Static method to return the String representation of a Route Trigger type.
    public static final String triggerToString(int trigger) {
        // Only single-bit values with a case get a name. Combined masks such as 0x21, and bits
        // without a case such as TRIGGER_SIGNAL_CHANGE_MASK (0x04), return an empty string.
        // TRIGGER_LOCATION_CHANGE has no mask, so it is never returned.
        String returnString = "";

        switch (trigger) {
            case TRIGGER_TIMER_MASK:
                returnString = TRIGGER_TIMER;
                break;
            case TRIGGER_CELL_CHANGE_MASK:
                returnString = TRIGGER_CELL_CHANGE;
                break;
            case TRIGGER_CALL_STATE_CHANGE_MASK:
                returnString = TRIGGER_CALL_STATE_CHANGE;
                break;
            case TRIGGER_SERVICE_STATE_CHANGE_MASK:
                returnString = TRIGGER_SERVICE_STATE_CHANGE;
                break;
            case TRIGGER_SPEED_TEST_MASK:
                returnString = TRIGGER_SPEED_TEST;
                break;
            case TRIGGER_SPEED_TEST_FAILURE_MASK:
                returnString = TRIGGER_SPEED_TEST_FAILURE;
                break;
        }

        return returnString;
    }
}
