/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    TODAY, YESTERDAY, TOMORROW, THISWEEK, LASTWEEK, NEXTWEEK, THISMONTH, LASTMONTH, LASTTHREEMONTH, NEXTMONTH,
    THISYEAR, LASTYEAR, NEXTYEAR, THISQUARTER, LASTQUARTER, NEXTQUARTER;

    public String getId() {
        return name();
    }
}
