/*
 * Tests Submit against a FakeService on the loopback interface. The first test runs Submit's main
 * in a child JVM and checks four things: the output file, the request path, the masked password in
 * the saved request log, and that the content file is deleted unless "debug" is the last argument.
 * The other tests call Submit.connect directly and check the message it leaves in strReturns[0]
 * for a SOAP fault, batch codes, form-level codes and a bare confirmation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SubmitTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		// These static flags persist across tests in one JVM, so they are reset before each test;
		// runMain's child JVM has its own statics, which is why a request log still appears there.
		Submit.bSaveLog = false;
		Submit.bTestWSDL = false;
	}

	static String trisResponse(String strContent) {
		return FakeService.envelope("<trisr:Response xmlns:trisr=\"urn:trisr\">" + strContent + "</trisr:Response>");
	}

	/**
	 * Points Submit at the server through cra.url, which must be set before connect runs, checks
	 * connect's boolean against bExpected and returns the one-element array holding its message.
	 */
	static String[] connect(FakeService service, boolean bExpected) {
		System.setProperty("cra.url", service.url());
		String[] strReturns = new String[1];
		assertEquals(bExpected, Submit.connect("user", "secret", "2024", "<T1013><BN>123</BN></T1013>", strReturns));
		return strReturns;
	}

	@Test
	public void mainWritesResultAndDeletesContentUnlessDebug() throws Exception {
		try (FakeService service = new FakeService(200, trisResponse("<trisr:ConfirmationNumber>42</trisr:ConfirmationNumber>"))) {
			File dir = folder.getRoot();
			File content = new File(dir, "forms.xml");
			File output = new File(dir, "out.txt");
			Files.writeString(content.toPath(), "<T1013><BN>123</BN></T1013>");
			assertEquals(0, service.runMain("Submit", dir, "user", "secret", content.getPath(), output.getPath(), "2024"));
			assertEquals("Confirmation:42", Files.readString(output.toPath()));
			assertEquals("/ebci/tdws/esub/services/TRISWebService", service.strPath);
			assertFalse(content.exists());
			// The child's java.io.tmpdir is dir, so the request log is read from there.
			String strLog = Files.readString(new File(dir, "\\T1013request.xml").toPath());
			assertTrue(strLog.contains("<wsse:Password>********</wsse:Password>"));

			// The first run deleted the content file, so it is written again for the debug run,
			// which must leave it in place.
			Files.writeString(content.toPath(), "<T1013><BN>123</BN></T1013>");
			assertEquals(0, service.runMain("Submit", dir, "user", "secret", content.getPath(), output.getPath(), "2024", "debug"));
			assertEquals("Confirmation:42", Files.readString(output.toPath()));
			assertTrue(content.exists());
		}
	}

	@Test
	public void faultGivesReturnErrorWithFaultCode() throws Exception {
		try (FakeService service = new FakeService(500, FakeService.envelope(
				"<soap-env:Fault><faultcode>soap-env:Client</faultcode><faultstring>refused</faultstring></soap-env:Fault>"))) {
			// A 500 with a Fault makes connect fail with "ReturnError:" plus the faultcode, not
			// the faultstring.
			assertEquals("ReturnError:soap-env:Client", connect(service, false)[0]);
		}
	}

	@Test
	public void batchResponseCodesGiveBatchError() throws Exception {
		try (FakeService service = new FakeService(200, trisResponse(
				"<trisr:BatchResponseCode><trisr:Code>E1</trisr:Code><trisr:Code>E2</trisr:Code></trisr:BatchResponseCode>"))) {
			// Batch codes are joined with ", " in document order.
			assertEquals("BatchError:E1, E2", connect(service, false)[0]);
		}
	}

	@Test
	public void formResponsesFollowConfirmationAndFail() throws Exception {
		try (FakeService service = new FakeService(200, trisResponse("<trisr:ConfirmationNumber>7</trisr:ConfirmationNumber>"
				+ "<trisr:FormLevelResponse><trisr:FormID>A</trisr:FormID><trisr:FormResponseCode><trisr:Code>x</trisr:Code><trisr:Code>y</trisr:Code></trisr:FormResponseCode></trisr:FormLevelResponse>"
				+ "<trisr:FormLevelResponse><trisr:FormID>B</trisr:FormID><trisr:FormResponseCode><trisr:Code>z</trisr:Code></trisr:FormResponseCode></trisr:FormLevelResponse>"))) {
			// Each FormLevelResponse adds a line "FormID_<id>:<codes>" after the confirmation, and
			// their presence makes connect return false although a confirmation number came back.
			assertEquals("Confirmation:7\nFormID_A:x, y\nFormID_B:z", connect(service, false)[0]);
		}
	}

	@Test
	public void confirmationAloneSucceedsAndRequestCarriesUserYearAndFile() throws Exception {
		try (FakeService service = new FakeService(200, trisResponse("<trisr:ConfirmationNumber>7</trisr:ConfirmationNumber>"))) {
			assertEquals("Confirmation:7", connect(service, true)[0]);
			// connect was given "user", yet the request carries it upper-cased.
			assertTrue(service.strRequest.contains("<wsse:Username>USER</wsse:Username>"));
			assertTrue(service.strRequest.contains("<type>2024</type><file><T1013><BN>123</BN></T1013></file>"));
		}
	}
}
