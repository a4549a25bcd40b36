package com.qualabex.architect.example;

import com.qualabex.architect.BASE64;
import com.qualabex.architect.DataType;
import com.qualabex.architect.FieldInformation;
import com.qualabex.architect.ISimpleStep;
import com.qualabex.architect.StepException;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An ISimpleStep that sends one HTTP request per row. The URL and the
 * request content are built from templates in which "{field name}" is
 * replaced by the value of that input field. All input fields are passed
 * through, and the response text and the HTTP status code are added as two
 * more output fields.
 */
public class HttpRequestStep
implements ISimpleStep {

    /**
     * Set by setInputFieldCount; the two extra output fields sit at this index and the one after
     * it.
     */
    private int numInputFields;
    
    private Object[] fieldValues;
    
    private DataType[] inputFieldTypes;
    
    private String[] inputFieldNames;
    
    private int[] inputFieldLengths;    
    
    /**
     * Keyed by input field name, so two fields with the same name leave only the last value set
     * for template use.
     */
    private Map<String, Object> inputs = new HashMap<String, Object>();
    
    private String urlTemplate;
    
    private String httpMethod;
    
    private String contentTemplate;
    
    private String username;
    
    private String password;
    
    private String proxyHost;
    
    private String proxyPort;
    
    private String maxResponseSize;
    
    /**
     * Allocated in validateInputs, which must run before getOutputFieldInformation reads its
     * length. Responses longer than the buffer are cut to its length.
     */
    private char[] responseBuffer;
    
    /**
     * Size of the response buffer used when the "Maximum Reponse Size"
     * parameter is missing or not a number.
     */
    private static final int DEFAULT_RESPONSE_SIZE = 256;

    /**
     * A step must be able to identify the number of fields being output
     * by the step, for any given set of input fields. In this case we're
     * going to include any field passed in as input, plus two additional
     * fields holding the response text and the response status.
     */
    public int getOutputFieldCount() {
        return numInputFields + 2;
    }

    /**
     * Our step should be able to return a FieldInformation object based
     * on the zero-based index of the field it's identifying. Since we're
     * adding two to the set of incoming fields, we need to identify them.
     * The two fields we are added need to be identified explicitly. The 
     * other information matches the set of input fields passed into this
     * step by Data Architect.
     */
    public FieldInformation getOutputFieldInformation(int index)
    throws IndexOutOfBoundsException {
        if (index == numInputFields) {
            // The declared length is the buffer size, so a value read into the buffer always fits.
            return new FieldInformation("HTTP_RESPONSE", DataType.STRING, responseBuffer.length);
        }
        if (index == numInputFields + 1) {
            return new FieldInformation("HTTP_STATUS", DataType.INTEGER, 0);
        }
        return new FieldInformation(
                inputFieldNames[index],
                inputFieldTypes[index],
                inputFieldLengths[index]);
    }

    public Object getOutputFieldValue(int index)
    throws IndexOutOfBoundsException {
        // Input values are stored at their own index, so they pass through unchanged alongside the
        // two added values.
        return fieldValues[index];
    }

    /**
     * This step takes eight parameters, named by getParameterName.
     */
    public int getParameterCount() {
        return 8;
    }

    public String getParameterName(int index)
    throws IndexOutOfBoundsException {
        switch (index) {
        case 0:
            return "URL Template";
        case 1:
            return "HTTP Method";
        case 2:
            return "Content Template";
        case 3:
            return "User Name";
        case 4:
            return "Password";
        case 5:
            return "Proxy Host";
        case 6:
            return "Proxy Port";
        case 7:
            return "Maximum Reponse Size";
        default:
            throw new IndexOutOfBoundsException();
        }
    }

    public void postExec() {
        
    }

    public void preExec(boolean previewMode)
    throws StepException {
        // These are JVM-wide system properties, so they apply to every HTTP connection opened
        // later in the same process.
        if (proxyHost != null && proxyHost.trim().length() > 0) {
            System.setProperty("http.proxyHost", proxyHost);
            System.setProperty("https.proxyHost", proxyHost);
        }
        if (proxyPort != null && proxyPort.trim().length() > 0) {
            System.setProperty("http.proxyPort", proxyPort);
            System.setProperty("https.proxyPort", proxyPort);
        }
    }

    /**
     * Since HTTP POST or PUT requests require that we output some data and
     * HTTP GET and HTTP DELETE requests do not, we only open the output
     * stream for POST and PUT.  The response is not read until all of the
     * output data is written.
     */
    public void processRow()
    throws StepException {
        Reader r = null;
        Writer w = null;
        try {
            String url = processTemplate(urlTemplate, true);
            HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
            con.setRequestMethod(httpMethod);
            if (username != null && username.trim().length() > 0) {
                // The credential bytes use the platform default charset.
                String creds = BASE64.encode((username + ":" + password).getBytes());
                con.setRequestProperty("Authorization", "BASIC " + creds);
            }
            // GET and DELETE never send a body, and POST or PUT send one only when a content
            // template is set.
            if (("POST".equals(httpMethod) || "PUT".equals(httpMethod))
                    && contentTemplate != null) {
                con.setDoOutput(true);
                String content = processTemplate(contentTemplate, false);
                // Counted with the same default charset the writer uses, so the header matches the
                // bytes written.
                con.setRequestProperty("Content-Length", String.valueOf(content.getBytes().length));
                w = new OutputStreamWriter(con.getOutputStream());
                w.write(content);
                w.close();
            }
            // For error status codes HttpURLConnection.getInputStream throws, so such rows end in
            // a StepException and no HTTP_STATUS is recorded.
            r = new InputStreamReader(con.getInputStream());
            // A single read may return fewer chars than are available, so the loop keeps reading
            // until the buffer is full or the stream ends. With a zero-length buffer the first
            // read returns 0 and the response is "".
            int count = r.read(responseBuffer);
            int n;
            while (count > 0 && count < responseBuffer.length
                    && (n = r.read(responseBuffer, count, responseBuffer.length - count)) > 0) {
                count += n;
            }
            fieldValues[numInputFields] = count > 0 ? new String(responseBuffer, 0, count) : "";
            // The status is read after the body, once the whole response has arrived.
            fieldValues[numInputFields + 1] = Integer.valueOf(con.getResponseCode());
        } catch (Exception e) {
            throw new StepException(e.getMessage());
        } finally {
            // r or w may still be null if the request failed early, and the catch absorbs that.
            try {
                r.close();
            } catch (Exception e) {
                // QUIET
            }
            try {
                w.close();
            } catch (Exception e) {
                // QUIET
            }
        }
    }

    public void release() {
    }

    /**
     * This step saves the incoming fields, because it has some use for them.
     * We also create an array of Objects that can be used to return data for
     * them, so that no new objects will have to be created, on a row by row
     * basis.
     */
    public void setInputFieldCount(int count) {
        inputFieldTypes = new DataType[count];
        inputFieldNames = new String[count];
        inputFieldLengths = new int[count];
        // Example: 3 input fields give 5 slots, with the response at index 3 and the status at
        // index 4.
        fieldValues = new Object[count + 2];
        numInputFields = count;
    }

    public void setInputFieldInformation(
            int index, String name, DataType type, int length) {
        inputFieldNames[index] = name;
        inputFieldTypes[index] = type;
        inputFieldLengths[index] = length;
    }

    public void setInputFieldValue(int index, Object value) {
        fieldValues[index] = value;
        inputs.put(inputFieldNames[index], value);
    }

    public void setParameterValue(int index, String value)
    throws IndexOutOfBoundsException {
        switch (index) {
        case 0:
            urlTemplate = value;
            break;
        case 1:
            // Upper-cased so that validateInputs and processRow can compare with "GET", "POST" and
            // similar names exactly.
            httpMethod = value.toUpperCase();
            break;
        case 2:
            contentTemplate = value;
            break;
        case 3:
            username = value;
            break;
        case 4:
            password = value;
            break;
        case 5:
            proxyHost = value;
            break;
        case 6:
            proxyPort = value;
            break;
        case 7:
            maxResponseSize = value;
            break;
        default:
            throw new IndexOutOfBoundsException();
        }
    }

    public void validateInputs()
    throws StepException {
        try {
            // A missing, non-numeric or negative size falls back to 256. A size of 0 gives a
            // buffer that always yields an empty response.
            responseBuffer = new char[Integer.parseInt(maxResponseSize)];
        } catch (Exception e) {
            responseBuffer = new char[DEFAULT_RESPONSE_SIZE];
        }
        boolean valid =
                "GET".equals(httpMethod) || "POST".equals(httpMethod) ||
                "PUT".equals(httpMethod) || "DELETE".equals(httpMethod);
        if (!valid) {
            throw new StepException("Invalid HTTP method");
        }
        // Checked case-insensitively on the raw template, before any field values are substituted.
        if (urlTemplate == null
                || !(urlTemplate.toLowerCase().startsWith("http://")
                        || urlTemplate.toLowerCase().startsWith("https://"))) {
            throw new StepException("Invalid HTTP URI template");
        }
    }

    private String processTemplate(String template, boolean encode)
    throws UnsupportedEncodingException {
        String s = template;
        String name;
        Object value;
        String fragment;
        for (Iterator<String> i = inputs.keySet().iterator(); i.hasNext(); ) {
            name = i.next();
            value = inputs.get(name);
            // Fields with a null value leave their "{name}" placeholder in place.
            if (value != null) {
                // Only URL values are form-encoded as UTF-8, so a space becomes "+". Content
                // values are inserted as they are.
                fragment = encode ? URLEncoder.encode(value.toString(), "UTF-8") : value.toString();
                // String.replace is literal, so braces and regex characters in names need no
                // escaping.
                s = s.replace("{" + name + "}", fragment);
            }
        }
        return s;
    }
}
