/*
 * Holds one station stop of a route: code, name, arrival and departure text, plus day number and
 * distance, all fixed at construction.
 */
package dorlanor.livetrainstatus;

public class trainDetail {
    private String stCode, stName, arrival, departure;
    /**
     * These are boxed Integers, so getDay and getDis can be printed with toString. fillData sets
     * them from Integer.parseInt, so there they are never null.
     */
    private Integer day, distance;

    public trainDetail(String StCode, String StName, String arr, String dep, Integer day, Integer dis){
        stCode=StCode;
        stName=StName;
        arrival = arr;
        departure=dep;
        this.day = day;
        distance = dis;
    }
    public String getStName() {
        return stName;
    }

    public String getStCode() {
        return stCode;
    }

    public String getArr() {
        return arrival;
    }

    public String getDep() {
        return departure;
    }

    public Integer getDay() {
        return day;
    }

    public Integer getDis() {
        return distance;
    }

}
