/*
 * Accumulates the details of one network request and reports them once. Hooks fill in the URL
 * parts, method, timings, byte counts, DNS records and network kind through the setters. Flags
 * such as urlParsed, methodSet, ready and muted let callers track progress. recordFailure hands
 * the collected values to the log handler, drops the calling thread's ThreadRecordStore entry,
 * logs a readable summary and sets logged. After that, further recordFailure calls and
 * addResponseVolume have no effect. Any exception passed in is turned into a small numeric code
 * through exceptionCodes.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class NetworkBreadcrumb {
    /**
     * Keyed by exact canonical class name, so a subclass missing from the table does not get its
     * parent's code and ends up as 1 in recordFailure.
     */
    static Map<String, Integer> exceptionCodes = new HashMap();
    /**
     * One formatter is shared by all instances and SimpleDateFormat is not thread-safe, so
     * updateLoggingTime formats while holding a lock on it.
     */
    private static DateFormat dateFormat ;

    static {
        // Set to GMT, so every timestamp ends in +0000 after the millisecond field.
        dateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));


        exceptionCodes.put("java.lang.Exception", Integer.valueOf(2));
        exceptionCodes.put("java.io.IOException", Integer.valueOf(3));
        exceptionCodes.put("java.net.HttpRetryException", Integer.valueOf(4));
        exceptionCodes.put("java.io.InterruptedIOException", Integer.valueOf(5));
        exceptionCodes.put("java.net.SocketTimeoutException", Integer.valueOf(6));
        exceptionCodes.put("java.net.MalformedURLException", Integer.valueOf(7));
        exceptionCodes.put("java.net.ProtocolException", Integer.valueOf(8));
        exceptionCodes.put("java.net.SocketException", Integer.valueOf(9));
        exceptionCodes.put("java.net.BindException", Integer.valueOf(10));
        exceptionCodes.put("java.net.ConnectException", Integer.valueOf(11));
        exceptionCodes.put("java.net.NoRouteToHostException", Integer.valueOf(12));
        exceptionCodes.put("java.net.PortUnreachableException", Integer.valueOf(13));
        exceptionCodes.put("java.net.UnknownHostException", Integer.valueOf(14));
        exceptionCodes.put("java.net.UnknownServiceException", Integer.valueOf(15));
        exceptionCodes.put("java.net.URISyntaxException", Integer.valueOf(16));
        exceptionCodes.put("javax.net.ssl.SSLException", Integer.valueOf(17));
        exceptionCodes.put("javax.net.ssl.SSLHandshakeException", Integer.valueOf(18));
        exceptionCodes.put("javax.net.ssl.SSLKeyException", Integer.valueOf(19));
        exceptionCodes.put("javax.net.ssl.SSLPeerUnverifiedException", Integer.valueOf(20));
        exceptionCodes.put("javax.net.ssl.SSLProtocolException", Integer.valueOf(21));
        exceptionCodes.put("java.security.GeneralSecurityException", Integer.valueOf(22));
        exceptionCodes.put("java.security.DigestException", Integer.valueOf(23));
        exceptionCodes.put("java.security.InvalidAlgorithmParameterException", Integer.valueOf(24));
        exceptionCodes.put("java.security.KeyException", Integer.valueOf(25));
        exceptionCodes.put("java.security.InvalidKeyException", Integer.valueOf(26));
        exceptionCodes.put("java.security.KeyManagementException", Integer.valueOf(27));
        exceptionCodes.put("java.security.KeyStoreException", Integer.valueOf(28));
        exceptionCodes.put("java.security.NoSuchAlgorithmException", Integer.valueOf(29));
        exceptionCodes.put("java.security.NoSuchProviderException", Integer.valueOf(30));
        exceptionCodes.put("java.security.SignatureException", Integer.valueOf(31));
        exceptionCodes.put("java.security.UnrecoverableEntryException", Integer.valueOf(32));
        exceptionCodes.put("java.security.UnrecoverableKeyException", Integer.valueOf(33));
        exceptionCodes.put("java.security.cert.CertificateEncodingException", Integer.valueOf(34));
        exceptionCodes.put("java.security.cert.CertificateException", Integer.valueOf(35));
        exceptionCodes.put("java.security.cert.CertificateExpiredException", Integer.valueOf(36));
        exceptionCodes.put("java.security.cert.CertificateNotYetValidException", Integer.valueOf(37));
        exceptionCodes.put("java.security.cert.CertificateParsingException", Integer.valueOf(38));
        exceptionCodes.put("java.security.cert.CertificateRevokedException", Integer.valueOf(39));
        exceptionCodes.put("java.security.cert.CertPathBuilderException", Integer.valueOf(40));
        exceptionCodes.put("java.security.cert.CertPathValidatorException", Integer.valueOf(41));
        exceptionCodes.put("java.security.cert.CertStoreException", Integer.valueOf(42));
        exceptionCodes.put("java.security.cert.CRLException", Integer.valueOf(43));
    }

    private CrashReportComponent config;
    private LogHandlerComponent logHandler;
    private boolean logged;

    private String protocol;
    private String host;
    private String path;
    private String query;
    private String method;
    private int responseCode;
    private String responseMessage;
    private int latency;
    private long startTime;
    private long endTime;
    private long responseVolume;
    private long requestVolume;
    private String dnsCName;
    private String dnsARecord;
    private String networkKind;

    private StringBuilder logBuffer = new StringBuilder();
    private boolean urlParsed;
    private boolean methodSet;
    private boolean ready;
    private boolean muted;
    private boolean sent;

    private String loggingTime;

    NetworkBreadcrumb(CrashReportComponent config, LogHandlerComponent logHandler) {

        // Starts at 200 and stays there unless setResponseCode or a non-null exception in
        // recordFailure changes it.
        this.responseCode=200;
        this.responseVolume=0l;
        this.requestVolume =0l;
        this.dnsARecord ="";
        this.dnsCName ="";
        this.urlParsed=false;
        this.methodSet=false;
        this.ready=false;
        this.muted=false;
        this.logged=false;
        this.sent=false;

        this.loggingTime="";
        this.config = config;
        this.logHandler = logHandler;
    }

    /**
     * On a malformed URL the error is only logged: protocol, host, path and query keep their
     * previous values and urlParsed is left unchanged.
     */
    void setUrl(String url) {
        try {
            URL urlObj = new URL(url);
            protocol = urlObj.getProtocol();
            host = urlObj.getHost();
            path = urlObj.getPath();
            // getQuery returns null when the URL has no query part, and the summary then prints
            // "null".
            query = urlObj.getQuery();
            urlParsed = true;
        } catch (MalformedURLException e) {
            CrashLogger.error(e.getMessage());
        }
    }

    void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    String getMethod() {
        return method;
    }

    void setMethod(String method) {
        this.method = method;
        methodSet = true;
    }

    void setHost(String host) {
        this.host = host;
    }

    void setPath(String path) {
        this.path = path;
    }

    void setResponseCode(int code) {
        responseCode = code;
    }

    void setStartTime(long time) {
        // Only the first non-zero start time counts until reset clears it.
        if (startTime == 0) {
            startTime = time;
        }
    }

    void setEndTime(long time) {
        if (endTime == 0) {
            endTime = time;
        }
        // Latency is computed once, from the time passed in rather than the stored endTime: start
        // 1000 then end 1250 gives latency 250, and a later call with 1400 changes neither endTime
        // nor latency.
        if (startTime != 0 && latency == 0) {
            latency = (int) (time - startTime);
        }
    }

    /**
     * Clears only the timing fields so the request can be timed again; volumes, flags and the log
     * buffer are kept.
     */
    void reset() {
        startTime = 0;
        endTime = 0;
        latency = 0;
    }

    void setRequestVolume(long size) {
        requestVolume = size;
    }

    void addRequestVolume(long size) {
        requestVolume += size;
    }

    void setResponseVolume(long size) {
        // Negative sizes are ignored and the previous value is kept.
        if (0 <= size) {
            responseVolume = size;
        }
    }

    void addResponseVolume(long size) {
        // Bytes that arrive after the breadcrumb has been logged are no longer counted.
        if (!logged) {
            responseVolume += size;
        }
    }

    long getRequestVolume() {
        return requestVolume;
    }

    long getResponseVolume(){
        return responseVolume;
    }

    String getDnsCName(){
        return dnsCName;
    };

    void setDnsCName(String cname) {
        dnsCName = cname;
    }

    void setDnsARecord(String arecord) {
        dnsARecord = arecord;
    }

    String getDnsARecord() {
        return dnsARecord;
    }

    void setNetworkKind(String kind) {
        networkKind = kind;
    }

    boolean isUrlParsed() {
        return urlParsed;
    }

    void setUrlParsed(boolean flag) {
        urlParsed = flag;
    }

    boolean isMethodSet() {
        return methodSet;
    }

    void setMethodSet(boolean flag) {
        methodSet = flag;
    }

    boolean isReady() {
        return ready;
    }

    void setReady(boolean flag) {
        ready = flag;
    }

    boolean isMuted() {
        return muted;
    }

    void setMuted(boolean flag) {
        muted = flag;
    }

    boolean isLogged() {
        return logged;
    }

    void setLogged(boolean flag) {
        logged = flag;
    }

    void updateLoggingTime(){
        synchronized (dateFormat) {
            loggingTime = dateFormat.format(new Date());
        }
    }

    boolean isSent() {
        return sent;
    }

    void setSent(boolean flag) {
        sent = flag;
    }

    void appendLog(String log) {
        // Null or empty text is dropped, and so is any text while muted.
        if (TextUtils.isEmpty(log) || muted) {
            return;
        }
        logBuffer.append(log);
    }

    void clearLog() {
        logBuffer.setLength(0);
    }

    String getLog() {
        return logBuffer.toString();
    }

    private boolean isExcludedHost(String host) {
        // An empty host is never excluded; otherwise the host is excluded when the config is ready
        // and the host equals the config's agreement or report host.
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        return CrashUtils.Validator.isReady(config)
                && (host.equals(config.getAgreementHost()) || host.equals(config.getReportHost()));
    }

    /**
     * Handles both outcomes: with a null e, the current response code and latency are reported as
     * they are, and with an exception they are overridden.
     */
    void recordFailure(Exception e) {
        // The logging time is refreshed before the early returns, so even a skipped or repeated
        // call updates it.
        updateLoggingTime();
        if (logged) {
            return;
        }
        if (isExcludedHost(host)) {
            return;
        }

        // A request lacking protocol, host, path or method is not reported and logged stays false,
        // so a later call can still report it.
        if (TextUtils.isEmpty(protocol) || TextUtils.isEmpty(host) || TextUtils.isEmpty(path)
                || TextUtils.isEmpty(method)) {
            return;
        }

        if(e != null){
            // getCanonicalName is null for anonymous and local classes; that finds no entry and
            // gives code 1. Example: SocketTimeoutException maps to 6, while a custom IOException
            // subclass maps to 1. Latency is zeroed for any exception.
            String canonicalName = e.getClass().getCanonicalName();
            Integer code = exceptionCodes.get(canonicalName);
            if (code != null) {
                responseCode = code.intValue();
            }else{
                responseCode = 1;
            }
            latency=0;
        }

        // Falls back to the current network type only when no kind was set earlier.
        if(TextUtils.isEmpty(networkKind)){
            networkKind = CrashReportComponent.getNetworkType();
        }
        // Without a ready log handler the request is not stored, but the thread record is still
        // removed and the summary is still logged.
        if(CrashUtils.Validator.isReady(logHandler)){
            logHandler.recordNetworkRequest(protocol,host,path,query,method,responseCode,latency,requestVolume,responseVolume,e,dnsCName,dnsARecord,networkKind);
        }else{
            CrashLogger.debug("Cannot save networkData! Because that LogHandleComponent is NULL or not initialized.");
        }
        // Removal is keyed by the calling thread's id, so an entry stored under another thread's
        // id stays in place.
        ThreadRecordStore.getInstance().remove(Thread.currentThread().getId());


        // The summary goes to CrashLogger at info level, separately from what was passed to the
        // log handler.
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("\n========================NETWORK BREADCRUMB START========================\n");
        strBuilder.append("request protocol : "+protocol+"\n");
        strBuilder.append("request domain : "+host+"\n");
        strBuilder.append("request path param : "+path+"\n");
        strBuilder.append("request query param : "+query+"\n");
        strBuilder.append("request method : "+method+"\n");
        strBuilder.append("DNS CName : "+dnsCName+"\n");
        strBuilder.append("DNS ARecord : "+dnsARecord+"\n");
        strBuilder.append("response code : "+responseCode+"\n");
        strBuilder.append("response message : "+responseMessage+"\n");
        strBuilder.append("latency value : "+latency+"\n");
        strBuilder.append("request Volume : "+requestVolume+"\n");
        strBuilder.append("response Volume : "+responseVolume+"\n");
        strBuilder.append("network kind : "+networkKind+"\n");
        strBuilder.append("logging time : "+loggingTime+"\n");
        strBuilder.append("========================NETWORK BREADCRUMB END========================");

        CrashLogger.info(strBuilder.toString());
        // Set last, so an exception thrown above leaves the breadcrumb reportable again.
        logged = true;
    }
}
