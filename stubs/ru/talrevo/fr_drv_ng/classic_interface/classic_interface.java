// Stand-in for the fiscal register driver's classic interface (package ru.talrevo.fr_drv_ng), which no
// registry serves, with no register device behind it: it keeps the properties that the app sets, checks
// Connect and PrintString as a register would, and prints the register's paper lines on standard output.
package ru.talrevo.fr_drv_ng.classic_interface;

public class classic_interface {
    private int resultCode;
    private String resultCodeDescription = "";
    private boolean connected;

    private int password;
    private long summ1;
    private double quantity;
    private boolean cutType;
    private String connectionURI = "";
    private String stringForPrinting = "";

    public classic_interface() {}

    private int result(int code, String description) {
        resultCode = code;
        resultCodeDescription = description;
        return code;
    }

    public int Connect() {
        if (connectionURI.isEmpty()) {
            return result(-1, "ConnectionURI is empty");
        }
        connected = true;
        return result(0, "No errors");
    }

    public int PrintString() {
        if (!connected) {
            return result(-1, "Not connected");
        }
        System.out.println(stringForPrinting);
        return result(0, "No errors");
    }

    public int Disconnect() {
        connected = false;
        return result(0, "No errors");
    }

    public int Get_ResultCode() { return resultCode; }

    public String Get_ResultCodeDescription() { return resultCodeDescription; }

    public int Get_Password() { return password; }

    public void Set_Password(int value) { password = value; }

    public long Get_Summ1() { return summ1; }

    public void Set_Summ1(long value) { summ1 = value; }

    public double Get_Quantity() { return quantity; }

    public void Set_Quantity(double value) { quantity = value; }

    public boolean Get_CutType() { return cutType; }

    public void Set_CutType(boolean value) { cutType = value; }

    public String Get_ConnectionURI() { return connectionURI; }

    public void Set_ConnectionURI(String value) { connectionURI = value; }

    public String Get_StringForPrinting() { return stringForPrinting; }

    public void Set_StringForPrinting(String value) { stringForPrinting = value; }
}
