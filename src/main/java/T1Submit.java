/*
 * Sends a SOAP request, read ready-made from a file, to one of several web services picked by a
 * one-letter type. It stores the raw SOAP response as the result. main passes the content file
 * path, output path, type and credentials to connect. It writes whatever connect put into
 * strReturns[0] to the output file and deletes the content file unless debug mode is on. Request
 * and response are logged to the temp folder, named by type.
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
import java.io.Writer;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;

public class T1Submit {
	static String g_strTaxYear = "2013";
	static boolean bSaveLog = true; // if true, save SOAP messages in temp folder
	static boolean bTestWSDL = false; // if true, use the test web services and keep the content file

	/**
	 * Lines are concatenated without their terminators, so the request file's XML must stay
	 * well-formed once its line breaks are removed. On a read error the text read so far is
	 * returned, which is empty if the open failed.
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
	 * Opening failures throw IOException, while write failures return false after printing a
	 * trace.
	 */
	public static boolean WriteTextFile(String strFilePath, String strText) throws IOException {
		Writer out = new OutputStreamWriter(new FileOutputStream(strFilePath));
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

	public static void main(String[] args) {
		String strContentFile = "";
		String strOutput = "";
		// Arguments, in order: content file, output file, service type letter, e-file number,
		// e-file password, and an optional "debug".
		if (args.length < 5) {
	        System.exit(1);
		}

		if (5 == args.length) {
			bTestWSDL = false;
		} else if (6 == args.length) {
			// Only "debug" as the sixth argument selects the test hosts and keeps the content
			// file.
			if (args[5].equals("debug")) {
				bSaveLog = true;
				bTestWSDL = true;
			}
		}

		strContentFile = args[0];
		strOutput = args[1];
		String strType = args[2];
		String strEfileNumber = args[3];
		String strEfilePassword = args[4];
		String[] strReturns = new String[1];
		// The boolean result is not consulted. On both success and failure main writes
		// strReturns[0] to the output file.
		T1Submit.connect(strContentFile, strReturns, strEfileNumber, strEfilePassword, strType);
		try {
			T1Submit.WriteTextFile(strOutput, strReturns[0]);
			// The content file is deleted after writing output regardless of the submission
			// outcome, except in debug mode.
			if (!bTestWSDL) {
				File f = new File(strContentFile);
				f.delete();
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.exit(3);
		}
		System.exit(0);
	}

	/**
	 * strContentFile is the path of the request file. The e-file number and password are not used
	 * here, so the request file must already hold any credentials.
	 */
	public static boolean connect(String strContentFile, String[] strReturns, String strEfileNumber, String strEfilePassword, String strType) {
		String strWebService = "";
		// Type "e", "n", "s" or "f" chooses the service. Any other letter leaves the endpoint as
		// the empty string.
		if (bTestWSDL) {
			if (strType.equals("e")) {
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/pfeo/ws/services/EolService?wsdl";
			}
			if (strType.equals("n")) {
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/pfno/ws/services/FileReturnService?WSDL";
			} else if (strType.equals("s")) {
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/efes/efws/services/EOLPlusWebService?wsdl";
			} else if (strType.equals("f")) {
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/efes/frrms/ws/services/FileFormService?wsdl";
			}
		} else {
			if (strType.equals("e")) {
				strWebService = "https://apps.cra-arc.gc.ca/ebci/pfeo/ws/services/EolService?wsdl";
			}
			if (strType.equals("n")) {
				strWebService = "https://apps.cra-arc.gc.ca/ebci/pfno/ws/services/FileReturnService?WSDL";
			} else if (strType.equals("s")) {
				strWebService = "https://apps.cra-arc.gc.ca/ebci/efes/efws/services/EOLPlusWebService";
			} else if (strType.equals("f")) {
				strWebService = "https://apps.cra-arc.gc.ca/ebci/efes/frrms/ws/services/FileFormService?wsdl";
			}
		}
		// -Dcra.url=<scheme://host:port> replaces the scheme and host of the endpoint
		strWebService = strWebService.replaceFirst("^https://[^/]*", System.getProperty("cra.url", "$0"));
	    
		// the content file holds the complete SOAP request
		String xmlString = ReadTextFile(strContentFile);
	    // Only used for the log file paths below.
	    String strTempDir = System.getProperty("java.io.tmpdir");

		try {
			MessageFactory mf = MessageFactory.newInstance();
			// The file content is parsed as a complete SOAP message; nothing is added to it before
			// sending.
			SOAPMessage smsg = mf.createMessage(new MimeHeaders(),
					new ByteArrayInputStream(xmlString.getBytes()));
	        
	        // make sure the temp folder path ends with a backslash
	        if (!strTempDir.isEmpty() && strTempDir.charAt(strTempDir.length()-1) != '\\') {
	        	// The log names are appended to this path, so it must end in a separator.
	        	strTempDir = strTempDir + "\\";
			}

	        // save SOAP request
	        if (bSaveLog) {
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					smsg.writeTo(out);
					String strMsg = new String(out.toByteArray());

					// Log names include the type, so for example type "s" writes t1request-s.xml
					// and runs of different types do not overwrite each other.
					WriteTextFile(strTempDir + "t1request-"+ strType + ".xml", strMsg);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
	        }
			
			// connect to the web service
			System.setProperty("jsse.enableSNIExtension", "false");
			// SNI is turned off through the system property before the connection is created.
			SOAPConnectionFactory sc = SOAPConnectionFactory.newInstance();
			SOAPConnection conn = sc.createConnection();
			SOAPMessage response;
			// Closing in finally frees the connection even if the call throws.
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
					WriteTextFile(strTempDir + "t1response-" + strType + ".xml", strMsg);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			// return the whole SOAP response
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// On success the caller receives the full serialized response, not a parsed code.
			response.writeTo(out);
			strReturns[0] = new String(out.toByteArray());
			return true;
		}
		catch (Exception e) {
			// On any failure the exception message becomes the result text written to the output
			// file.
			System.out.println("HELP");
			strReturns[0] = e.getMessage();
			return false;
		}
	}
}
