/*
 * Holds one train search result as strings: train number, name and type, running days, the from
 * and to stations with their codes, arrival, departure, travel time, source, destination and
 * class. Every field is set once in the constructor and only read back through getters.
 */
package dorlanor.livetrainstatus;

public class TBS {

    private String trNo;
    private String trName;
    private String trType;
    private String runon;
    private String stNameF;
    private String stCodeF;
    private String Arr;
    private String stNameT;
    private String stCodeT;


    private String Dep;
    private String travalTime;

    private String source, Des;
    private String trClass;

    /**
     * Orders by arrival text in reverse. With this Arr "09:30" and the other "10:15",
     * "10:15".compareTo("09:30") is positive, so later arrivals come first. Values compare as
     * text, so times sort correctly only in one fixed-width format.
     */
    public int compareTo(TBS compare) {
        return compare.getArr().compareTo(this.Arr);
    }

    public String getTrClass() {
        return trClass;
    }

    public String getTrNo() {
        return trNo;
    }

    public String getTrName() {
        return trName;
    }

    public String getTrType() {
        return trType;
    }

    public String getRunon() {
        return runon;
    }

    public String getStNameF() {
        return stNameF;
    }

    public String getStCodeF() {
        return stCodeF;
    }

    public String getArr() {
        return Arr;
    }

    public String getStNameT() {
        return stNameT;
    }

    public String getStCodeT() {
        return stCodeT;
    }

    public String getDep() {
        return Dep;
    }

    public String getTravalTime() {
        return travalTime;
    }

    public String getSource() {
        return source;
    }

    public String getDes() {
        return Des;
    }

    /**
     * The parameters must be passed in this exact order. All of them are strings, so the compiler
     * cannot catch two swapped values.
     */
    public TBS(String trNo, String trName, String trType,
                               String runon, String stNameF, String stCodeF, String arr,
                               String stNameT, String stCodeT, String dep, String travalTime,
                               String source, String des, String trClass) {
        super();
        this.trNo = trNo;
        this.trName = trName;
        this.trType = trType;
        this.runon = runon;
        this.stNameF = stNameF;
        this.stCodeF = stCodeF;
        this.Arr = arr;
        this.stNameT = stNameT;
        this.stCodeT = stCodeT;
        this.Dep = dep;
        this.travalTime = travalTime;
        this.source = source;
        this.Des = des;
        this.trClass = trClass;
    }
}
