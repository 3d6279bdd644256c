/*
 * Runs WMI queries on Windows and turns each result row into a WmiObject keyed by property name.
 * The deprecated getQueryResults path uses JACOB COM automation: setupQuery connects through the
 * scripting locator, runs ExecQuery and probes the enumerator under a timeout. Rows are then
 * pulled with retries and walked recursively by parseDispatch, parseVariant and parseVariantArray
 * into nested WmiObjects, lists and strings. The query overloads instead use OSHI's
 * WmiQueryHandler with a JNA WmiQuery built from an enum whose constant names are the property
 * names. The static isErrored flag and TIMEOUT_PERIOD_MS are shared by every caller.
 */
package com.cysalio.utils;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.EnumVariant;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;
import com.sun.jna.platform.win32.COM.WbemcliUtil;
import com.elnoto.libraries.threading.ExtraInfoRunnable;
import com.elnoto.libraries.threading.ThreadingHelpers;
import com.elnoto.v2.discovery.windows.WmiObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

import oshi.util.platform.windows.WmiQueryHandler;

public class WmiUtils {
    private final static Logger log = Logger.getLogger(WmiUtils.class.getName());
    public static class NotWindowsException extends Exception {}

    public static class WmiIsErrored extends Exception {}
    /**
     * Set to true by setupQuery when the COM component cannot load or the first-row probe times
     * out; it is static, so one failure is visible to every caller.
     */
    public static Boolean isErrored = false;
    /**
     * Used both as the probe runnable's own timeout and as the wait passed to finishThreads, so a
     * change affects every later setupQuery call.
     */
    public static int TIMEOUT_PERIOD_MS = 60000; // 60 seconds

    /**
     * Wraps a single hasMoreElements call so that the first fetch from the WMI enumerator, which
     * can block, runs on a worker thread that can be timed out.
     */
    private static class QueryTester extends ExtraInfoRunnable{
        private final EnumVariant enumVariant;
        public QueryTester(String description,int timeoutPeriod,EnumVariant enumVariant){
            super(description,timeoutPeriod);
            this.enumVariant = enumVariant;
        }
        @Override
        public void job() {
            enumVariant.hasMoreElements();
        }
    }

    /**
     * Steps run in this order: OS check, locator creation, ConnectServer, ExecQuery, then the
     * timed probe. The enumerator is returned only after the probe finishes; a ComFailException
     * from invoke is not caught here and reaches the caller.
     */
    private static EnumVariant setupQuery(String query, String namespace) throws NotWindowsException, WmiIsErrored {
        Logger logger = Logger.getLogger("WmiUtils.setupQuery");
        if (!SystemUtils.IS_OS_WINDOWS) throw new NotWindowsException();
        ActiveXComponent wmi;
        try {
            wmi = new ActiveXComponent("WbemScripting.SWbemLocator");
        } catch (NoClassDefFoundError | UnsatisfiedLinkError e){
            isErrored = true;
            logger.error("WMI ActiveXComponent could not be initialized",e);
            throw new WmiIsErrored();
        }
        Variant conRet;
        // With a namespace, the connection goes to "localhost" in that namespace; with null,
        // ConnectServer is called without arguments.
        if (namespace != null) {
            Variant arg1 = new Variant();
            arg1.putString("localhost");
            Variant arg2 = new Variant();
            arg2.putString(namespace);
            Variant[] args = {arg1, arg2};
            conRet = wmi.invoke("ConnectServer", args);
        } else {
            conRet = wmi.invoke("ConnectServer");
        }
        ActiveXComponent wmiconnect = new ActiveXComponent(conRet.toDispatch());
        Variant vCollection = wmiconnect.invoke("ExecQuery",new Variant[] { new Variant(query) });
        EnumVariant result = new EnumVariant(vCollection.toDispatch());
        QueryTester tester = new QueryTester(query,TIMEOUT_PERIOD_MS, result);
        ExecutorService executor =  Executors.newSingleThreadScheduledExecutor();
        Future future = executor.submit(tester);
        HashMap<Future,ExtraInfoRunnable> futureRunnableMap = new HashMap<Future, ExtraInfoRunnable>();
        futureRunnableMap.put(future,tester);
        Vector<String> errorLog = new Vector<String>();
        try {
            ThreadingHelpers.finishThreads(futureRunnableMap,errorLog,executor, TIMEOUT_PERIOD_MS);
            return result;
        } catch (ThreadingHelpers.ThreadCancellationException e){
            isErrored = true;
            logger.error(query+" timed out");
            throw new WmiIsErrored();
        }
    }
    /**
     * Enumerates the object's Properties_ collection and reads each entry's Name, keeping names in
     * enumeration order.
     */
    private static Collection<String> getFieldNames(Dispatch var){
        Collection<String> fieldNames = new ArrayList<String>();
        EnumVariant fields = new EnumVariant(Dispatch.call(var,"Properties_").getDispatch());
        while(fields.hasMoreElements()){
            ActiveXComponent field = new ActiveXComponent(fields.nextElement().getDispatch());
            fieldNames.add(field.getPropertyAsString("Name"));
        }
        return fieldNames;
    }
    /**
     * Each property is read by calling its name on the dispatch; a null variant is stored as a
     * null value, so the key is still present.
     */
    private static WmiObject parseDispatch(Dispatch dispatch){
        Collection<String> fields = getFieldNames(dispatch);
        WmiObject wmiObj = new WmiObject();
        for(String field : fields){
            Object value = null;
            if (!Dispatch.call(dispatch, field).isNull()) {
                Variant var = Dispatch.call(dispatch, field);
                value = parseVariant(var);
            }

            wmiObj.put(field,value);
        }
        return wmiObj;
    }
    /**
     * Nested objects become WmiObjects recursively, and anything with the VT_ARRAY bit set becomes
     * a collection; for example, VT_ARRAY|VT_BSTR goes to parseVariantArray. All other variants
     * become their toString text.
     */
    private static Object parseVariant(Variant var){
        Object value;
        short type = var.getvt();
        if (var.getvt() == Variant.VariantDispatch) {
            value = parseDispatch(var.getDispatch());
        } else if ((type & Variant.VariantArray) > 0) {
            value = parseVariantArray(var);
        } else {
            value = var.toString();
        }
        return value;
    }
    /**
     * Each element goes back through parseVariant, so arrays of objects or nested arrays are
     * converted recursively.
     */
    private static Collection<Object> parseVariantArray(Variant variant){
        Collection<Object> items = new ArrayList<Object>();
        SafeArray sa = variant.toSafeArray();
        Variant[] variants = sa.toVariantArray();
        for(Variant var :variants){
            items.add(parseVariant(var));
        }
        return  items;
    }
    /**
     * COM, OS and timeout failures are logged and produce an empty list rather than an exception,
     * so off Windows this returns empty even though NotWindowsException is declared.
     */
    @Deprecated
    public static Collection<WmiObject> getQueryResults(String query, String namespace) throws NotWindowsException {
        Logger logger = Logger.getLogger("WmiUtils.getQueryResults");
        Collection<WmiObject> resultItems = new ArrayList<WmiObject>();
        EnumVariant enumVariant;
        try {
            enumVariant = setupQuery(query, namespace);
        } catch (NotWindowsException|ComFailException|WmiIsErrored e){
            logger.error("Running "+query,e);
            return resultItems;
        }
        boolean extraData = false;
        ArrayList<Dispatch> items = new ArrayList<Dispatch>();
        // attempt counts consecutive failures: each success resets it to 0, so the increment makes
        // it 1 again. Trace: success, failure, then success at attempt 2 sets extraData; four
        // failures in a row (attempts 1 to 4) then end the loop, whether from exhaustion or a COM
        // error.
        for(int attempt = 1;attempt < 5;++attempt) {
            try {
                items.add(enumVariant.nextElement().toDispatch());
                if (attempt > 1) extraData = true;
                attempt = 0;
            } catch (ComFailException | NoSuchElementException comFailException) {
            }
        }
        if (extraData) logger.info(query + ": Attempt to get next element had failed, but there was more after it!");
        // Conversion starts only after enumeration ends, so every row's Dispatch is collected
        // first.
        for(Dispatch item : items) resultItems.add(parseDispatch(item));
        return resultItems;
    }
    @Deprecated
    public static Collection<WmiObject> getQueryResults(String query) throws NotWindowsException {
        return getQueryResults(query, null);
    }

    /**
     * Defaults the namespace to root\cimv2.
     */
    public static <T extends Enum<T>> Collection<WmiObject> query(Class<T> wmiFields,String wmiClassName) throws NotWindowsException{
        return query(wmiFields,wmiClassName,"root\\cimv2");
    }

    public static <T extends Enum<T>> Collection<WmiObject> query(Class<T> wmiFields,String wmiClassName,String wmiNamespace) throws NotWindowsException{
        WbemcliUtil.WmiQuery query = new WbemcliUtil.WmiQuery(wmiNamespace,wmiClassName,wmiFields);
        return query(query);
    }

    @SuppressWarnings("unchecked")
    public static Collection<WmiObject> query(WbemcliUtil.WmiQuery query) throws NotWindowsException{
        if (!SystemUtils.IS_OS_WINDOWS) throw new NotWindowsException();
        List<WmiObject> res = new ArrayList<>();
        WbemcliUtil.WmiResult results = WmiQueryHandler.createInstance().queryWMI(query);
        WmiObject wmiObject;
        for (int i = 0; i < results.getResultCount(); i++) {
            wmiObject = new WmiObject();
            for(Object field : query.getPropertyEnum().getEnumConstants())
                wmiObject.put(((Enum) field).name(), results.getValue((Enum) field, i));
            res.add(wmiObject);
        }
        return res;
    }
}
