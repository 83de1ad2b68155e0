/*
 * Submits a filing to a SOAP web service and reports the outcome in a short coded string. main
 * reads the content file into one string and passes it to connect. connect builds an envelope
 * whose header carries the user id and password and whose body wraps the content. It posts the
 * envelope, optionally logs both messages to the temp folder, and reduces the response to that
 * coded result. main writes the result to the output file and, unless debug mode is on, deletes
 * the content file.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Submit {
	static boolean bSaveLog = true; // if true, save SOAP messages in temp folder
	static boolean bTestWSDL = false; // if true, use the test web service and keep the content file

	/**
	 * Joins every line with its terminator dropped and nothing in between, so a file holding "a",
	 * newline, "b" gives "ab". A missing or unreadable file only prints a stack trace, and the
	 * text read so far is returned, which is empty if the open failed. Uses the platform default
	 * charset.
	 */
	public static String ReadTextFile(String strFilePath) {
	    final File file = new File( strFilePath );
	    StringBuffer contents = new StringBuffer();
	    BufferedReader reader = null;
	    try {
	        reader = new BufferedReader( new FileReader( file ) );
	        String text = null;
	 
	        while ( ( text = reader.readLine() ) != null ) {
	        	contents.append( text );
	        }
	    } 
	    catch ( FileNotFoundException e ) {
	        e.printStackTrace();
	    } 
	    catch ( IOException e ) {
	        e.printStackTrace();
	    } 
	    finally {
	        try {
	            if ( reader != null ) {
	                reader.close();
	            }
	        } 
	        catch ( IOException e ) {
	            e.printStackTrace();
	        }
	    }
	    return contents.toString();
	}
	
	/**
	 * Writes the text in the platform default charset, replacing any existing file.
	 */
	public static boolean WriteTextFile(String strFilePath, String strText) throws IOException {
		// The stream is opened outside the try, so a file that cannot be created throws
		// IOException to the caller instead of returning false.
		Writer out = new OutputStreamWriter(new FileOutputStream(strFilePath));
		// A write failure prints a trace and returns false. The finally still closes the writer,
		// and that close may itself throw.
		try {
			out.write(strText);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			out.close();
		}
		return true;
	}

	/**
	 * Takes these arguments in order: user id, password, content file, output file, tax year, and
	 * an optional "debug".
	 */
	public static void main(String[] args) {
		String strContentFile = "";
		String strOutput = "";
		// With fewer than five arguments the program exits with status 1 before any argument is
		// read.
		if (args.length < 5) {
	        System.exit(1);
		}

		if (5 == args.length) {
			bTestWSDL = false;
		} else if (6 == args.length) {
			// Only the exact word "debug" in the sixth place switches on the test endpoint and
			// keeps the content file. Any other sixth value leaves the defaults.
			if (args[5].equals("debug")) {
				bSaveLog = true;
				bTestWSDL = true;
			}
		}

		String uid = args[0];
		String pwd = args[1];
		strContentFile = args[2];
		String contents = ReadTextFile(strContentFile);
		strOutput = args[3];
		String strReturn = new String();
		String[] strReturns = new String[1];
		String strTaxYear = args[4];
		// connect fills strReturns[0] through the one-element array, whether the submission
		// succeeds or fails.
		if (connect(uid, pwd, strTaxYear, contents, strReturns)) {
			strReturn = "You have submitted form T1013 for " + args[3] + "successfully.\nConfirmation Number: " + strReturns[0] + ".";
		} else {
			strReturn = "Failed to submit form T1013 for " + args[3] + ".\nError Code(s): " + strReturns[0] 
					+ ".\n\nThe error code message can be found in the Help file (Form T1013 E-Submission Error List).";
		}
		try {
			// The output file receives the coded result from connect, for example
			// "Confirmation:<number>" or "BatchError:<codes>".
			Submit.WriteTextFile(strOutput, strReturns[0]);
			// The content file is deleted after a successful write whatever the submission
			// outcome, unless debug mode is on.
			if (!bTestWSDL) {
				File f = new File(strContentFile);
				f.delete();
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.exit(3);
		}
		// Exits 0 even when the submission failed. Only a failure to write the output file gives
		// status 3.
		System.exit(0);
	}

	/**
	 * Returns true only when the response has no fault, no batch codes and no form-level
	 * responses. In every other case strReturns[0] explains why.
	 */
	public static boolean connect(String uid, String pwd, String type, String fileContents, String[] strReturns) {
		String strWebService;
		String strWebServiceProduction = "https://apps.cra-arc.gc.ca/ebci/tdws/esub/services/TRISWebService";
		String strWebServiceTest = "https://apps-ct.cra-arc.gc.ca/ebci/tdws/esub/services/TRISWebService";

		// In test mode "?wsdl" is appended to the endpoint. The cra.url override then swaps the
		// scheme and host. Its default "$0" puts the matched text back, so the address is
		// unchanged when the property is unset. Because replaceFirst reads "$" and "\" in the
		// value as replacement syntax, the value must not contain them unescaped.
		if (bTestWSDL) {
			strWebService = strWebServiceTest + "?wsdl"; // test WSDL
		} else {
			strWebService = strWebServiceProduction;
		}
		// -Dcra.url=<scheme://host:port> replaces the scheme and host of the endpoint
		strWebService = strWebService.replaceFirst("^https://[^/]*", System.getProperty("cra.url", "$0"));

		// Both the user id and the password are upper-cased and escaped before being placed in the security
		// header.
		String strPwd = pwd.toUpperCase().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// The envelope body starts empty; the request element is parsed separately and added
		// below. getBytes uses the platform charset even though the declaration names ISO-8859-1.
		String xmlString = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n" +
			" <soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n" +
			" <soap-env:Header>\r\n" +
			" <wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\r\n" +
			" <wsse:UsernameToken>\r\n" +
			" <wsse:Username>" + uid.toUpperCase().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</wsse:Username>\r\n" +
			" <wsse:Password>" + strPwd + "</wsse:Password>\r\n" +
			" </wsse:UsernameToken>\r\n" +
			" </wsse:Security>\r\n" +
			" </soap-env:Header>\r\n" +
			" <soap-env:Body>\r\n" +
			" </soap-env:Body>\r\n" +
			" </soap-env:Envelope>";
	    // The type is upper-cased, and fileContents is inserted without escaping. Content with
	    // unbalanced markup makes the parse below throw, and the outer catch turns that into
	    // "ReturnError:<message>".
	    String strBody = " <tris:Request xmlns:tris='http://ccra.gc.ca/tris' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='tris:Request'>" +
			"<type>" + type.toUpperCase() + "</type>" +
			"<file>" + fileContents + "</file>" +
			"</tris:Request>";
	    String strTempDir = System.getProperty("java.io.tmpdir");
	    
		try {
			MessageFactory mf = MessageFactory.newInstance();
			SOAPMessage smsg = mf.createMessage(new MimeHeaders(),
					new ByteArrayInputStream(xmlString.getBytes()));
			SOAPPart sp = smsg.getSOAPPart();
			SOAPEnvelope se = sp.getEnvelope();
			SOAPBody bodyReq = se.getBody();
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Namespace awareness keeps the tris prefix bound when the parsed document is moved
			// into the SOAP body.
			docBuilderFactory.setNamespaceAware(true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			bodyReq.addDocument(docBuilder.parse(new InputSource(new StringReader(strBody))));
			// saveChanges must follow the body edit so the serialized message and its MIME headers
			// reflect it.
			smsg.saveChanges();

			MimeHeaders mimeHeaders = smsg.getMimeHeaders();
			// The SOAPAction header carries the same endpoint address the message is sent to.
			mimeHeaders.setHeader("SOAPAction", strWebService);
	        
		    // make sure the temp folder path ends with a backslash
	        if (!strTempDir.isEmpty() && strTempDir.charAt(strTempDir.length()-1) != '\\') {
	        	// The log file names below are appended directly to this path, so it needs a
	        	// trailing separator.
	        	strTempDir = strTempDir + "\\";
			}

	        // save SOAP request
	        if (bSaveLog) {
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					smsg.writeTo(out);
					String strMsg = new String(out.toByteArray());
					// keep the password out of the saved request
					if (!pwd.isEmpty()) {
						// The header holds the upper-cased, escaped password, so that form is
						// the one masked in the saved log.
						strMsg = strMsg.replace(strPwd, "********");
					}

					// Logging failures are printed and ignored, so the submission still goes
					// ahead.
					Submit.WriteTextFile(strTempDir + "T1013request.xml", strMsg);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
	        }
			
			// connect to the TRIS web site
			System.setProperty("jsse.enableSNIExtension", "false");
			// The system property is set before the connection is created, turning off the SNI
			// extension for TLS connections made afterwards.
			SOAPConnectionFactory sc = SOAPConnectionFactory.newInstance();
			SOAPConnection conn = sc.createConnection();
			SOAPMessage response;
			// The finally releases the connection even when the call throws. That exception
			// reaches the outer catch.
			try {
				response = conn.call(smsg, strWebService);
			} finally {
				conn.close();
			}
			
			// save SOAP response
			if (bSaveLog) {
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.writeTo(out);
					String strMsg = new String(out.toByteArray());
					WriteTextFile(strTempDir + "T1013response.xml", strMsg);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			String strReturnError = "ReturnError:";
				SOAPBody body = response.getSOAPPart().getEnvelope().getBody();
				// Checks run in this order: a fault stops everything, then batch codes, then the
				// confirmation and form-level responses.
				NodeList lsFaultCode = body.getElementsByTagName("faultcode");
				strReturns[0] = ""; // initialize empty return string
				if (lsFaultCode.getLength() > 0) { // return the SOAP faultcode as "ReturnError:<code>"
					Element el = (Element) lsFaultCode.item(0);
					strReturns[0] = strReturnError + el.getFirstChild().getNodeValue();
					return false;
				}

			// The tag names are matched literally, prefix included, so they depend on the response
			// using the "trisr" prefix.
			NodeList lsBatchError = body.getElementsByTagName("trisr:BatchResponseCode");
			if (lsBatchError.getLength() > 0) { // return "BatchError:<code>, <code>, ..."
				strReturns[0] = "BatchError:";

				Element el = (Element) lsBatchError.item(0);
				NodeList list = el.getChildNodes();
				// Joins the text of each child of the first batch element. Children holding "X"
				// and "Y" give "BatchError:X, Y".
				for (int i = 0; i<list.getLength(); i++) {
				    Node item = list.item(i);
					strReturns[0] += item.getFirstChild().getNodeValue();
					if (i < list.getLength()-1) {
						strReturns[0] += ", ";
					}
				}
				return false;
			}

			NodeList lsConfirm = body.getElementsByTagName("trisr:ConfirmationNumber");
			if (lsConfirm.getLength() > 0) { // return "Confirmation:<number>"
				Element elConfirm = (Element) lsConfirm.item(0);
				strReturns[0] = "Confirmation:" + elConfirm.getFirstChild().getNodeValue(); 
			}

			// Form responses are appended after any confirmation number. A confirmation "123" plus
			// one form "F" with codes X and Y gives "Confirmation:123\nFormID_F:X, Y".
			NodeList lsResponse = body.getElementsByTagName("trisr:FormLevelResponse");
			if (lsResponse.getLength() > 0) { // append one line "FormID_<id>:<code>, <code>" per form response
				for (int k=0;k<lsResponse.getLength();k++) {
					strReturns[0] += "\n";
	
					Element el = (Element) lsResponse.item(k);
					NodeList list = el.getChildNodes();
					for (int i = 0; i<list.getLength(); i++) {
					    Node item = list.item(i);
						String strNodeName = item.getNodeName();
						if (strNodeName.equalsIgnoreCase("trisr:FormID")) {
							Node firstChildNode = item.getFirstChild();
							strReturns[0] += "FormID_" + firstChildNode.getNodeValue() + ":" ;
						} else if (strNodeName.equalsIgnoreCase("trisr:FormResponseCode")) {
							NodeList lsFormErrorCode = item.getChildNodes();
							for (int j=0;j<lsFormErrorCode.getLength();j++) {
								strReturns[0] += lsFormErrorCode.item(j).getFirstChild().getNodeValue();
								if (j < lsFormErrorCode.getLength()-1) {
									strReturns[0] += ", ";
								}
							}
						}
					}
				}
				// Any form-level response counts as failure, even when a confirmation number was
				// also returned.
				return false;			
			}
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			// Parse errors and connection errors alike are reported as "ReturnError:" followed by
			// the exception message.
			strReturns[0] = "ReturnError:" + e.getMessage();
			return false;
		}
	}
}
