package com.qualabex.architect.example;

import com.qualabex.architect.BASE64;
import com.qualabex.architect.DataType;
import com.qualabex.architect.FieldInformation;
import com.qualabex.architect.ISimpleStep;
import com.qualabex.architect.StepException;

import java.io.IOException;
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

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;

/**
 * This is the server-side implementation of the HTTP Request step.
 * This step executes an HTTP request and returns the response.
 * This class illustrates how to build a simple step.
 */
public class HttpRequestStep implements ISimpleStep {
	// Variables for our output fields
	private int numInputFields;
	/**
	 * The input values come first, then the response at numInputFields and the status after it;
	 * e.g. 3 inputs give 5 slots, with the response at 3 and the status at 4.
	 */
	private Object[] fieldValues;
	private DataType[] inputFieldTypes;
	private String[] inputFieldNames;
	private int[] inputFieldLengths;

	// Internal variables
	private Map<String, Object> inputs = new HashMap<String, Object>();

	// Variables to hold the values of our parameters.
	private String urlTemplate;
	private String httpMethod;
	private String contentTemplate;
	private String username;
	/**
	 * Sealed with this instance's random key, so only this object can open it.
	 */
	private SealedObject password;
	private String proxyHost;
	private String proxyPort;
	private String maxResponseSize;
	/**
	 * Sized in validateInputs; a missing, non-numeric or negative size falls back to 256, and a
	 * size of 0 always gives an empty response.
	 */
	private char[] responseBuffer;

	// Our default response buffer size
	private static final int DEFAULT_RESPONSE_SIZE = 256;

	// The password is kept encrypted in memory
	private SecretKey key;
	private Cipher cipher;

	/**
	 * Constructor for step, called when the step is first instantiated, before any gets/sets.
	 */
	public HttpRequestStep() throws StepException {
		// Each instance generates its own 128-bit AES key.
		try {
			// Initialize credential encryption
			this.cipher = Cipher.getInstance("AES");
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
			keyGenerator.init(128);
			this.key = keyGenerator.generateKey();
			// The cipher stays in encrypt mode for sealing; getObject(key) decrypts without it.
			this.cipher.init(Cipher.ENCRYPT_MODE, this.key);
		} catch(Exception e) {throw(new StepException(e.getMessage()));}
	}

	// The next two functions are called by the Data Architect framework
	// to describe the output fields our step emits.

	// We output all input fields plus two more - the response and the HTTP status code.
	public int getOutputFieldCount() { return(this.numInputFields + 2); }	

	public FieldInformation getOutputFieldInformation(int i) throws IndexOutOfBoundsException {
		// The two extra indices are checked first; responseBuffer is only set by validateInputs,
		// which must run before this.
		if (i == this.numInputFields) {return(new FieldInformation(
			"HTTP_RESPONSE", DataType.STRING, this.responseBuffer.length));}
		// The status is reported with length 0.
		if (i == this.numInputFields + 1) {return(new FieldInformation(
			"HTTP_STATUS", DataType.INTEGER, 0));}
		return(new FieldInformation(
			this.inputFieldNames[i], this.inputFieldTypes[i], this.inputFieldLengths[i]));
	}

	// The getOutputFieldValue function is called by the Data Architect Server
	// to read the value of the output field at the given index.
	// Since we simply copy from inputs to outputs
	// the fieldValues for the first inputFieldCount fields were set
	// via the setInputFieldValue call from the framework.
	// And the next two fields were set explicitly on processRow after
	// the HTTP request is executed, so the objects are directly returned.
	public Object getOutputFieldValue(int i) throws IndexOutOfBoundsException {
		return(this.fieldValues[i]);
	}

	// The next two functions are called by the Data Architect framework
	// to define the dialog parameters that a user sets on our step's dialog.
	// The getParameterName function is queried by Data Architect to get
	// the name of each parameter and to establish the order of the parameters.
	// The parameters should be presented on the step's
	// configuration dialog in the same order as specified here.

	public int getParameterCount() { return(8); }
	
	/**
	 * This order defines the indices that setParameterValue switches on; the two must stay
	 * aligned.
	 */
	public String getParameterName(int i) throws IndexOutOfBoundsException {
		switch (i) {
		case 0: return("URL Template");
		case 1: return("HTTP Method");
		case 2: return("Content Template");
		case 3: return("User Name");
		case 4: return("Password");
		case 5: return("Proxy Host");
		case 6: return("Proxy Port");
		case 7: return("Maximum Reponse Size");
		default: throw(new IndexOutOfBoundsException());
		}
	}

	// postExec is called by the Data Architect framework
	// once all record processing has been completed.
	// It is meant to complete work that can be done once
	// after rows of data are processed.
	public void postExec() {}

	// preExec is called by the Data Architect framework
	// to prepare a step for execution.
	// It is meant to complete work that can be completed once
	// before rows of data are processed.
	public void preExec(boolean preview) throws StepException {
		// If a proxy host is specified, set the Java system property
		if ((null != this.proxyHost) && (0 < this.proxyHost.trim().length())) {
			// System properties are JVM-wide, so this proxy applies to every HttpURLConnection in
			// the process and stays set after the step.
			System.setProperty("http.proxyHost", this.proxyHost);
		}

		// If a proxy port is specified, set the Java system property
		if ((null != this.proxyPort) && (0 < this.proxyPort.trim().length())) {
			System.setProperty("http.proxyPort", this.proxyPort);
		}
	}

	// The main work of the step occurs in the processRow function.
	// This function is called once for each input row.
	// Within this function, the step's computational work is done.
	public void processRow() throws StepException {
		HttpURLConnection con;
		Reader r = null;
		Writer w = null;
		int count;

		try {
			// Compute the url by substituting variables in the URL template with the input field values
			// and URL-Encoding the values.
			String url = this.processTemplate(this.urlTemplate, true);
			// The scheme was checked on the template in validateInputs; the cast relies on an http
			// or https URL.
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod(this.httpMethod);

			if ((this.username != null) && (this.username.trim().length() > 0)) {
				// Decrypt the password before creating the credential string
				String creds = BASE64.encode((this.username + ":" + this.password.getObject(this.key)).getBytes());
				con.setRequestProperty("Authorization", "BASIC " + creds);
			}
			// A body is sent only for POST or PUT with a content template; GET and DELETE never
			// send one.
			if ("POST".equals(this.httpMethod) || "PUT".equals(this.httpMethod)) {
				if (this.contentTemplate != null) {
					con.setDoOutput(true);
					String content = this.processTemplate(this.contentTemplate, false);
					// Both the length and the OutputStreamWriter use the default charset, so the
					// header matches the bytes written.
					con.setRequestProperty("Content-Length", String.valueOf(content.getBytes().length));
					w = new OutputStreamWriter(con.getOutputStream());
					w.write(content);
					// The body is closed before the response is read.
					w.close();
				}
			}
			r = new InputStreamReader(con.getInputStream());
			// The response is cut at the buffer length; e.g. with 256, only the first 256 chars
			// are kept. read gives -1 on an empty body, which yields "".
			count = r.read(this.responseBuffer);
			int n;
			// Read on until the buffer is full or the response ends.
			while ((count > 0) && (count < this.responseBuffer.length)
				&& ((n = r.read(this.responseBuffer, count, this.responseBuffer.length - count)) > 0)) {count += n;}

			this.fieldValues[this.numInputFields] =
				(count > 0) ? new String(this.responseBuffer, 0, count) : "";

			// HttpURLConnection throws from getInputStream for 4xx and 5xx, so those statuses
			// surface as a StepException rather than in this field.
			this.fieldValues[this.numInputFields + 1] = Integer.valueOf(con.getResponseCode());
		} catch (Exception e) {throw(new StepException(e.getMessage()));}
		finally {
			// Close errors are ignored, including a reader or writer that was never opened.
			try {r.close();} catch (Exception e) {}
			try {w.close();} catch (Exception e) {}
		}
	}
	
	// The release function called by the Data Architect framework
	// to inform the step that it is no longer needed.
	// The step should do any necessary cleanup at this point.
	public void release() {}	

	// The setInputFieldCount method is called by the Data Architect framework
	// so the step can set up its internal structures to process its inputs.
	// This function is called during setup, before setInputFieldInformation
	// and setInputFieldValue are called.
	public void setInputFieldCount(int count) {
		this.inputFieldTypes = new DataType[count];
		this.inputFieldNames = new String[count];
		this.inputFieldLengths = new int[count];
		// Two extra slots hold the response and the status.
		this.fieldValues = new Object[count + 2];
		this.numInputFields = count;
	}

	// The setInputFieldInformation method is called by the Data Architect framework
	// to set this step's index's input information, which includes the type and length.
	public void setInputFieldInformation(int i, String name, DataType fieldType, int maxLength) {
		this.inputFieldNames[i] = name;
		this.inputFieldTypes[i] = fieldType;
		this.inputFieldLengths[i] = maxLength;
	}

	// The setInputFieldValue method is called by the Data Architect framework
	// to pass an input value to the step.
	public void setInputFieldValue(int i, Object o) {
		this.fieldValues[i] = o;
		// Templates look values up by field name; with duplicate names, the last value wins.
		this.inputs.put(this.inputFieldNames[i], o);
	}

	// Store each parameter value; the password is sealed with our cipher.
	public void setParameterValue(int i, String value)
		throws IndexOutOfBoundsException, IllegalBlockSizeException, IOException {
		switch (i) {
		case 0: this.urlTemplate = value; break;
		// Upper-cased so that e.g. "get" passes the method check.
		case 1: this.httpMethod = value.toUpperCase(); break;
		case 2: this.contentTemplate = value; break;
		case 3: this.username = value; break;
		// Sealed at once; the plain text is not kept in any field.
		case 4: this.password = new SealedObject(value, this.cipher); break;
		case 5: this.proxyHost = value; break;
		case 6: this.proxyPort = value; break;
		case 7: this.maxResponseSize = value; break;
		default: throw(new IndexOutOfBoundsException());
		}
	}

	// validateInputs is called by the Data Architect framework
	// for a step to validate all inputs after they are passed to the step.
	// A step should check all inputs and throw a
	// StepException if a validation error occurs.
	public void validateInputs() throws StepException {
		// If an invalid or no response buffer size specified, force the default.
		try {this.responseBuffer = new char[Integer.parseInt(this.maxResponseSize)];
		}	catch (Exception e) {this.responseBuffer = new char[DEFAULT_RESPONSE_SIZE];
		}

		// Validate our HTTP method
		if (!((null != this.httpMethod) &&
			("GET".equals(this.httpMethod) || "POST".equals(this.httpMethod) ||"PUT".equals(this.httpMethod)
			|| "DELETE".equals(this.httpMethod)))) {
			throw(new StepException("Invalid HTTP method"));
		}

		// Validate our URL.
		if (!((null != this.urlTemplate) && (this.urlTemplate.toLowerCase().startsWith("http://")
			|| this.urlTemplate.toLowerCase().startsWith("https://")))) {
			// The prefix check ignores case and runs on the template before substitution.
			throw(new StepException("Invalid HTTP URI template"));
		}
	}

	// Process our url template by replacing references
	// with the values of our inputs.
	private String processTemplate(String template, boolean urlEncode) throws UnsupportedEncodingException {
		// Every "{name}" is replaced for each non-null input; a null input leaves its placeholder
		// in place.
		String s = template;
		
		for (Iterator<String> i = this.inputs.keySet().iterator(); i.hasNext();) {
			String name = i.next();
			Object value = this.inputs.get(name);

			// Replace all references to the field in the template by
			// the value of the field, URL-encoded if requested.
			if (value != null) {
				// Form encoding turns a space into "+", e.g. "a b" becomes "a+b"; content values
				// are inserted unencoded.
				String fragment = (urlEncode) ? URLEncoder.encode(value.toString(), "UTF-8") : value.toString();
				s = s.replace("{" + name + "}", fragment);
			}
		}

		return(s);
	}
}
