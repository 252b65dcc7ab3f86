/*
 * Checks MyApp.shtrihWork, which takes a JSON-RPC request or batch as text plus a
 * classic_interface and returns the response text. Each test writes JSON with apostrophes for
 * quotes, and assertWork converts both sides before comparing. The tests cover a setter picked by
 * the JSON type of its argument, Get methods reading values back, named params set on the
 * interface before a command runs, and the error codes. A null interface is covered as well.
 */
package ru.dortatro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talrevo.fr_drv_ng.classic_interface.classic_interface;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {

    /**
     * JUnit builds a new test instance per method, so each test starts with fresh properties;
     * within one test, successive shtrihWork calls share this object.
     */
    private final classic_interface classic = new classic_interface();

    /** JSON written with ' for " */
    private static String json(String text) {
        // Every apostrophe becomes a quote, so values in these tests cannot contain an apostrophe.
        return text.replace('\'', '"');
    }

    private void assertWork(String expected, String input) {
        // An exact string match, so spacing counts: result responses have no spaces, while error
        // responses have a space after each colon and comma.
        assertEquals(json(expected), MyApp.shtrihWork(json(input), classic));
    }

    @Test
    public void setterChosenByJsonTypeAndGetReadsBack() {
        // Sixteen requests yield fifteen responses, because Set_Summ1 with [5] has no id and gets
        // none. Set_CutType [1] reads back as true and [false] as false. Summ1 takes 3000000000,
        // beyond int range. Quantity 1.5 reads back as 1.5 but 100 as 100. Password stays 7
        // through the other calls.
        assertWork("["
                        + "{'jsonrpc':'2.0','id':1,'result':null},{'jsonrpc':'2.0','id':2,'result':5},"
                        + "{'jsonrpc':'2.0','id':3,'result':null},{'jsonrpc':'2.0','id':4,'result':true},"
                        + "{'jsonrpc':'2.0','id':5,'result':null},{'jsonrpc':'2.0','id':6,'result':null},"
                        + "{'jsonrpc':'2.0','id':7,'result':null},{'jsonrpc':'2.0','id':8,'result':null},"
                        + "{'jsonrpc':'2.0','id':9,'result':7},{'jsonrpc':'2.0','id':10,'result':'localhost:7778'},"
                        + "{'jsonrpc':'2.0','id':11,'result':3000000000},{'jsonrpc':'2.0','id':12,'result':1.5},"
                        + "{'jsonrpc':'2.0','id':13,'result':false},{'jsonrpc':'2.0','id':14,'result':null},"
                        + "{'jsonrpc':'2.0','id':15,'result':100}]",
                "[{'method':'Set_Password','params':[7],'id':1},"
                        + "{'method':'Set_Summ1','params':[5]},"
                        + "{'method':'Get_Summ1','id':2},"
                        + "{'method':'Set_CutType','params':[1],'id':3},"
                        + "{'method':'Get_CutType','id':4},"
                        + "{'method':'Set_ConnectionURI','params':['localhost:7778'],'id':5},"
                        + "{'method':'Set_Summ1','params':[3000000000],'id':6},"
                        + "{'method':'Set_Quantity','params':[1.5],'id':7},"
                        + "{'method':'Set_CutType','params':[false],'id':8},"
                        + "{'method':'Get_Password','id':9},{'method':'Get_ConnectionURI','id':10},"
                        + "{'method':'Get_Summ1','id':11},{'method':'Get_Quantity','id':12},{'method':'Get_CutType','id':13},"
                        + "{'method':'Set_Quantity','params':[100],'id':14},{'method':'Get_Quantity','id':15}]");
    }

    @Test
    public void commandSetsObjectParamsBeforeTheCall() {
        // Each key of the params object is set as a property before Connect runs; a null
        // StringForPrinting is accepted. The result pairs ResultCode with its description.
        assertWork("{'jsonrpc':'2.0','id':1,'result':{'ResultCode':0,'ResultCodeDescription':'No errors'}}",
                "{'method':'Connect','id':1,'params':{'ConnectionURI':'localhost:7778','Password':30,"
                        + "'Summ1':5,'CutType':1,'Quantity':2.5,'StringForPrinting':null}}");
        // Reads back the values that the Connect params set, showing they stay on the shared
        // interface.
        assertWork("[{'jsonrpc':'2.0','id':1,'result':30},{'jsonrpc':'2.0','id':2,'result':5},"
                        + "{'jsonrpc':'2.0','id':3,'result':true},{'jsonrpc':'2.0','id':4,'result':2.5}]",
                "[{'method':'Get_Password','id':1},{'method':'Get_Summ1','id':2},"
                        + "{'method':'Get_CutType','id':3},{'method':'Get_Quantity','id':4}]");
        // Quantity is set from Disconnect's params, and the next request reads 100.
        assertWork("[{'jsonrpc':'2.0','id':1,'result':{'ResultCode':0,'ResultCodeDescription':'No errors'}},"
                        + "{'jsonrpc':'2.0','id':2,'result':100}]",
                "[{'method':'Disconnect','id':1,'params':{'Quantity':100}},{'method':'Get_Quantity','id':2}]");
    }

    @Test
    public void errors() {
        // Text that is not JSON gets -32700 and a null id.
        assertWork("{'jsonrpc': '2.0', 'error': {'code': -32700, 'message': 'Parse error'}, 'id': null}", "not json");
        // An empty batch gets one Invalid Request object, not an array.
        assertWork("{'jsonrpc': '2.0', 'error': {'code': -32600, 'message': 'Invalid Request'}, 'id': null}", "[]");
        // Responses keep request order, so id 7 comes before 4. An unknown name gets -32601
        // whatever the argument type. Non-array params get -32000 and an empty array gets -32001.
        // An entry without a method gets Invalid Request with a null id.
        assertWork("[{'jsonrpc':'2.0','id':1,'error':{'code':-32601,'message':'Method Beep not found'}},"
                        + "{'jsonrpc':'2.0','id':2,'error':{'code':-32601,'message':'Method Get_Nothing not found'}},"
                        + "{'jsonrpc':'2.0','id':3,'error':{'code':-32601,'message':'Method Set_Nothing not found'}},"
                        + "{'jsonrpc':'2.0','id':7,'error':{'code':-32601,'message':'Method Set_Nothing not found'}},"
                        + "{'jsonrpc':'2.0','id':4,'error':{'code':-32000,'message':'Array in params expected, but it is not'}},"
                        + "{'jsonrpc':'2.0','id':5,'error':{'code':-32001,'message':'One element in array expected, but it is not'}},"
                        + "{'jsonrpc': '2.0', 'error': {'code': -32600, 'message': 'Invalid Request'}, 'id': null}]",
                "[{'method':'Beep','id':1},{'method':'Get_Nothing','id':2},{'method':'Set_Nothing','params':['x'],'id':3},"
                        + "{'method':'Set_Nothing','params':[5],'id':7},"
                        + "{'method':'Set_Password','params':7,'id':4},{'method':'Set_Password','params':[],'id':5},{'id':6}]");
        // With no interface the answer is -32003 and the id is null, although the request carries
        // id 1.
        assertEquals(json("{'jsonrpc': '2.0', 'error': {'code': -32003, 'message': 'Classic interface is not exists!'}, 'id': null}"),
                MyApp.shtrihWork("{\"method\":\"Connect\",\"id\":1}", null));
    }
}
