/*
 * Sets up app-wide state at start-up and turns JSON-RPC 2.0 request text into reflective calls on
 * a classic_interface object. onCreate stores the application context in a static field, registers
 * a USB CDC ACM helper and sets the FR_DRV_DEBUG_CONSOLE environment variable. shtrihWork picks a
 * calling style from the method-name prefix. Get_ names are called with no arguments, Set_ names
 * are called with the single value in a params array, and any other name first applies each params
 * entry through a matching Set_<key> and is then called with no arguments. Errors are sent as
 * "E:"-prefixed text through a local broadcast, which needs the static context to be set first.
 */
package ru.dortatro;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Iterator;

import libcore.io.Libcore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talrevo.fr_drv_ng.android_util.UsbCdcAcmHelper;
import ru.talrevo.fr_drv_ng.classic_interface.classic_interface;

public class MyApp extends Application {
    /**
     * Assigned only in onCreate, so it stays null until the application has been created;
     * sendBroadcastMessage and getAppContext read it.
     */
    private static Context context;
    /**
     * Created and registered once in onCreate with this Application as its argument.
     */
    UsbCdcAcmHelper m_usbHelper;

    /**
     * Class name and suffix are joined with no separator, giving "ru.dortatro.MyAppLogsBroadcast";
     * receivers must filter on this exact action.
     */
    public static final String ACTION_LOGS_MESSAGE = MyApp.class.getName() + "LogsBroadcast";
    /**
     * Used as the key of the intent extra, not as message text; receivers read the log line under
     * the key "Default log".
     */
    public static final String LOGS_MESSAGE = "Default log";

    private static void sendBroadcastMessage(String message) {
        // Empty text is dropped, but every caller prefixes "E:", and a null localized message
        // becomes "E:null" through string concatenation, so those calls always broadcast.
        if (!message.isEmpty()) {
            Intent intent = new Intent(ACTION_LOGS_MESSAGE);
            intent.putExtra(LOGS_MESSAGE, message);
            LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before any sendBroadcastMessage call, because that call gets its
        // LocalBroadcastManager from this static context.
        context = getApplicationContext();
        m_usbHelper = new UsbCdcAcmHelper(this);
        m_usbHelper.register();
        try {
            // The final true overwrites any existing value; a failure here is logged and start-up
            // continues.
            Libcore.os.setenv("FR_DRV_DEBUG_CONSOLE", "1", true);
        } catch (Exception e) {
            e.printStackTrace();
            sendBroadcastMessage("E:" + e.getLocalizedMessage());
        }
    }

    public static Context getAppContext() {
        return MyApp.context;
    }

    /**
     * Returns the response as a string: a single object for a single request, a bracketed list for
     * a batch, or an empty string when a single request has no id. Any error inside one request
     * becomes an error object for that request and does not stop the rest of the batch.
     */
    public static String shtrihWork(String inputJson, final classic_interface classic) {
        if (classic == null) {
            return "{\"jsonrpc\": \"2.0\", \"error\": {\"code\": -32003, \"message\": \"Classic interface is not exists!\"}, \"id\": null}";
        }

        try {
            boolean isArray = false;
            JSONArray jsonArray;
            // Tries the input as one object first and wraps it in a one-element array, so single
            // and batch requests share the loop below; only if that fails is it parsed as an
            // array.
            try {
                jsonArray = new JSONArray();
                jsonArray.put(new JSONObject(inputJson));
            } catch (JSONException e) {
                try {
                    jsonArray = new JSONArray(inputJson);
                    isArray = true;
                } catch (JSONException e1) {
                    return "{\"jsonrpc\": \"2.0\", \"error\": {\"code\": -32700, \"message\": \"Parse error\"}, \"id\": null}";
                }
            }

            // Only a batch can reach this check with no elements, because a single object always
            // yields a length of one.
            if (jsonArray.length() == 0) {
                return "{\"jsonrpc\": \"2.0\", \"error\": {\"code\": -32600, \"message\": \"Invalid Request\"}, \"id\": null}";
            }

            // The brackets are only for a batch; a single request is returned bare.
            String output = isArray ? "[" : "";

            for (int i=0; i<jsonArray.length(); i++) {
                try {
                    // getJSONObject throws for a batch element that is not an object, and
                    // getString below throws when "method" is missing; both end in the Invalid
                    // Request entry of the per-element catch.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    JSONObject result = new JSONObject();
                    result.put("jsonrpc", "2.0");
                    String function = jsonObject.getString("method");
                    // A request with no id is treated as a notification: it is still executed, but
                    // its result is not added to the output.
                    if (jsonObject.has("id")) {
                        if (jsonObject.isNull("id")) {
                            result.put("id", JSONObject.NULL);
                        } else {
                            try {
                                result.put("id", jsonObject.get("id"));
                            } catch (Exception e) {
                                //никак, тип данных не поддержан
                            }
                        }
                    }

                    // getMethod only finds public methods, and any exception thrown by the invoked
                    // method itself (other than a missing method) falls through to the per-element
                    // catch.
                    if (function.startsWith("Get_")) {
                        try {
                            Object res = classic.getClass().getMethod(function).invoke(classic);
                            result.put("result", res);
                            // Putting a null value removes the key from a JSONObject, so a void or
                            // null return leaves "result" missing; it is put back as JSON null so
                            // that the response keeps the field.
                            if (result.isNull("result")) {
                                result.put("result", JSONObject.NULL);
                            }
                        } catch (NoSuchMethodException e) {
                            JSONObject error = new JSONObject();
                            error.put("code", -32601);
                            error.put("message", "Method " + function + " not found");
                            result.put("error", error);
                        }
                    } else if (!function.startsWith("Set_")) {
                        // значит, могут быть параметры: они задаются через Set_<ключ>, затем метод вызывается без аргументов
                        JSONObject params = jsonObject.optJSONObject("params");
                        // params is optional here; without it the method is simply called with no
                        // arguments below.
                        if (params != null) {
                            // значит, есть параметры
                            Iterator<String> keys = params.keys();
                            while (keys.hasNext()) {
                                // для каждого параметра ищем Set_<ключ> с подходящим типом, для целых пробуем int, long, boolean, double
                                String key = keys.next();
                                // JSON null values are skipped anyway, because JSONObject.NULL
                                // matches none of the type branches below; nested objects and
                                // arrays are ignored in the same way.
                                if (params.opt(key) == null) {
                                    // это значит, что данные имеют тип null
                                    continue; // эти нам не интересны такие
                                }
                                // For a JSON integer, each setter type is tried in turn until one
                                // exists: int, then long, then boolean (nonzero means true), then
                                // double. For example {"Password": 30} calls Set_Password(int) if
                                // it exists, otherwise Set_Password(long), and so on.
                                if (params.get(key) instanceof Integer) {
                                    boolean success = false;
                                    try {
                                        classic.getClass().getMethod("Set_" + key, int.class).invoke(classic, params.getInt(key));
                                        success = true;
                                    } catch (NoSuchMethodException e) {
                                        // ничего не делаем, сейчас будет обработка Long
                                    }
                                    if (!success) {
                                        try {
                                            classic.getClass().getMethod("Set_" + key, long.class).invoke(classic, params.getLong(key));
                                            success = true;
                                        } catch (NoSuchMethodException e) {
                                            // ничего не делаем
                                        }
                                    }
                                    if (!success) {
                                        try {
                                            classic.getClass().getMethod("Set_" + key, boolean.class).invoke(classic, params.getInt(key) != 0);
                                            success = true;
                                        } catch (NoSuchMethodException e) {
                                            // ничего не делаем
                                        }
                                    }
                                    // If no double setter exists either, the key is silently
                                    // ignored and the main call still runs.
                                    if (!success) {
                                        try {
                                            classic.getClass().getMethod("Set_" + key, double.class).invoke(classic, params.getDouble(key));
                                        } catch (NoSuchMethodException e) {
                                            // ничего не делаем
                                        }
                                    }
                                } else if (params.get(key) instanceof String) {
                                    // A missing setter for a string, boolean, long or double value
                                    // is also ignored without an error.
                                    try {
                                        classic.getClass().getMethod("Set_" + key, String.class).invoke(classic, params.getString(key));
                                    } catch (NoSuchMethodException e) {
                                        // ничего не делаем
                                    }
                                } else if (params.get(key) instanceof Boolean) {
                                    try {
                                        classic.getClass().getMethod("Set_" + key, boolean.class).invoke(classic, params.getBoolean(key));
                                    } catch (NoSuchMethodException e) {
                                        // ничего не делаем
                                    }
                                } else if (params.get(key) instanceof Long) {
                                    try {
                                        classic.getClass().getMethod("Set_" + key, long.class).invoke(classic, params.getLong(key));
                                    } catch (NoSuchMethodException e) {
                                        // ничего не делаем
                                    }
                                } else if (params.get(key) instanceof Double) {
                                    try {
                                        classic.getClass().getMethod("Set_" + key, double.class).invoke(classic, params.getDouble(key));
                                    } catch (NoSuchMethodException e) {
                                        // ничего не делаем
                                    }
                                }
                            }
                        }
                        // вызываем сам метод без параметров
                        try {
                            // After the call, the response is not the method's return value but
                            // the interface's ResultCode and ResultCodeDescription, read through
                            // its getters.
                            classic.getClass().getMethod(function).invoke(classic);
                            JSONObject res = new JSONObject();
                            res.put("ResultCode", classic.Get_ResultCode());
                            res.put("ResultCodeDescription", classic.Get_ResultCodeDescription());
                            result.put("result", res);
                            if (result.isNull("result")) {
                                result.put("result", JSONObject.NULL);
                            }
                        } catch (NoSuchMethodException e) {
                            // Reported only when the main method is missing; setters that are
                            // missing for individual params keys were ignored above.
                            JSONObject error = new JSONObject();
                            error.put("code", -32601);
                            error.put("message", "Method " + function + " not found");
                            result.put("error", error);
                        }

                    } else {
                        // Set_: ищем перегруженный метод по типу первого элемента params
                        // создадим массив JSON
                        try {
                            // Set_ requests need params as an array, and only its first element is
                            // used.
                            JSONArray pars = new JSONArray();
                            try {
                                pars = jsonObject.getJSONArray("params");
                            } catch (Exception e) {
                                JSONObject error = new JSONObject();
                                error.put("code", -32000);
                                error.put("message", "Array in params expected, but it is not");
                                result.put("error", error);
                            }
                            // opt(0) is null only when the array is empty, so an empty array gives
                            // -32001; an earlier -32000 error skips this check.
                            if (!result.has("error") && pars.opt(0) == null) {
                                JSONObject error = new JSONObject();
                                error.put("code", -32001);
                                error.put("message", "One element in array expected, but it is not");
                                result.put("error", error);
                            }
                            if (result.has("error")) {
                                //нельзя такой массив получить, выходим
                            } else {
                                // JSON integers try int, long, boolean (nonzero) and double
                                // overloads in that order. For example ["5"] is a String and goes
                                // to the String overload, while [5] tries Set_X(int) first.
                                if (pars.get(0) instanceof Integer) {
                                    boolean success = false;
                                    try {
                                        Object res = classic.getClass().getMethod(function, int.class).invoke(classic, pars.getInt(0));
                                        success = true;
                                        result.put("result", res);
                                    } catch (NoSuchMethodException e) {
                                        // ничего не делаем
                                    }
                                    if (!success) {
                                        try {
                                            // Method.invoke widens the boxed Integer to the long
                                            // parameter.
                                            Object res = classic.getClass().getMethod(function, long.class).invoke(classic, pars.getInt(0));
                                            success = true;
                                            result.put("result", res);
                                        } catch (NoSuchMethodException e) {
                                            // ничего не делаем
                                        }
                                    }
                                    if (!success) {
                                        try {
                                            Object res = classic.getClass().getMethod(function, boolean.class).invoke(classic, pars.getInt(0) != 0);
                                            success = true;
                                            result.put("result", res);
                                        } catch (NoSuchMethodException e) {
                                            // ничего не делаем
                                        }
                                    }
                                    // No catch here, so a missing double overload throws
                                    // NoSuchMethodException to the enclosing handler, which
                                    // reports -32601.
                                    if (!success) {
                                        // последняя попытка: если и double нет, метод не найден
                                        result.put("result", classic.getClass().getMethod(function, double.class).invoke(classic, pars.getDouble(0)));
                                    }
                                } else {
                                    if (pars.get(0) instanceof String) {
                                        result.put("result", classic.getClass().getMethod(function, String.class).invoke(classic, pars.getString(0)));
                                    } else if (pars.get(0) instanceof Boolean) {
                                        result.put("result", classic.getClass().getMethod(function, boolean.class).invoke(classic, pars.getBoolean(0)));
                                    } else if (pars.get(0) instanceof Long) {
                                        result.put("result", classic.getClass().getMethod(function, long.class).invoke(classic, pars.getLong(0)));
                                    } else if (pars.get(0) instanceof Double) {
                                        result.put("result", classic.getClass().getMethod(function, double.class).invoke(classic, pars.getDouble(0)));
                                    }
                                }
                                // Also covers a void setter and a first element whose type matched
                                // no branch, which leave "result" unset.
                                if (result.isNull("result")) {
                                    result.put("result", JSONObject.NULL);
                                }
                            }
                        } catch (NoSuchMethodException e) {
                            JSONObject error = new JSONObject();
                            error.put("code", -32601);
                            error.put("message", "Method " + function + " not found");
                            result.put("error", error);
                        }
                    }

                    // пора добавить результат в строку
                    if (result.has("id")) {
                        // запятая нужна только если уже есть предыдущий элемент
                        if (output.length() > 1) {
                            // output holds only "[" before the first batch entry, so a comma is
                            // added only after something has been written; in a batch of
                            // notifications only, nothing is written and the output is "[]".
                            output += ",";
                        }
                        output += result.toString();
                    }
                } catch (Exception e) {
                    // Catch-all for one request: the entry is logged and replaced with an Invalid
                    // Request error with a null id, and unlike normal results it is added even
                    // when the request had no id.
                    sendBroadcastMessage("E:" + e.getLocalizedMessage());
                    if (output.length() > 1) {
                        output += ",";
                    }
                    output += "{\"jsonrpc\": \"2.0\", \"error\": {\"code\": -32600, \"message\": \"Invalid Request\"}, \"id\": null}";
                }
            }

            if (isArray) {
                output += "]";
            }

            return output;
        } catch (Exception e) {
            // Reached only for errors outside the per-element handler; the device connection is
            // closed before a generic -32099 error is returned.
            classic.Disconnect();
            sendBroadcastMessage("E:" + e.getLocalizedMessage());
            return "{\"jsonrpc\": \"2.0\", \"error\": {\"code\": -32099, \"message\": \"Other error\"}, \"id\": null}";
        }
    }
}
