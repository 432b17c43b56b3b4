/*
 * Holds one row of PNR status as three strings, a serial number, booking status and current
 * status, fixed at construction and read through getters.
 */
package dorlanor.livetrainstatus;

public class cls_PNR {
    private String sno;
    private String bookingStatus;
    private String currentStatus;

    public cls_PNR(String S_No, String B_S, String C_S)
    {
        sno = S_No;
        bookingStatus =B_S;
        currentStatus = C_S;
    }

    public String getSno() {
        return sno;
    }

    public String getBS() {
        return bookingStatus;
    }

    public String getCS() {
        return currentStatus;
    }
}
