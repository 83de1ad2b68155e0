/*
 * Tests T1Submit against a FakeService. Run in a child JVM, main copies the whole SOAP response
 * into the output file and deletes the request file unless "debug" is passed. Called directly,
 * connect must send each one-letter type to its own service path whatever bTestWSDL is. An unknown
 * type must fail before any request is sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class T1SubmitTest {
	/**
	 * Canned envelope written as the file to submit, and the envelope the server returns for every
	 * request.
	 */
	static final String strRequest = FakeService.envelope("<fr:fileReturn xmlns:fr=\"urn:fr\"><fr:efile>E1</fr:efile></fr:fileReturn>");
	static final String strResponse = FakeService.envelope("<fr:fileReturnResponse xmlns:fr=\"urn:fr\"><fr:confirmation>9</fr:confirmation></fr:fileReturnResponse>");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		// Reset before each test because the type-routing test changes bTestWSDL and statics
		// outlive a test.
		T1Submit.bSaveLog = false;
		T1Submit.bTestWSDL = false;
	}

	@Test
	public void mainWritesWholeResponseAndDeletesContentUnlessDebug() throws Exception {
		try (FakeService service = new FakeService(200, strResponse)) {
			File dir = folder.getRoot();
			File content = new File(dir, "request.xml");
			File output = new File(dir, "out.txt");
			Files.writeString(content.toPath(), strRequest);
			// The arguments run content path, output path, service type "n", then the two values
			// connect also receives.
			assertEquals(0, service.runMain("T1Submit", dir, content.getPath(), output.getPath(), "n", "E1", "pw"));
			assertTrue(Files.readString(output.toPath()).contains("<fr:confirmation>9</fr:confirmation></fr:fileReturnResponse>"));
			// The server received the file's envelope as the request body.
			assertTrue(service.strRequest.contains("<fr:efile>E1</fr:efile>"));
			assertFalse(content.exists());

			Files.writeString(content.toPath(), strRequest);
			assertEquals(0, service.runMain("T1Submit", dir, content.getPath(), output.getPath(), "n", "E1", "pw", "debug"));
			assertTrue(content.exists());
		}
	}

	@Test
	public void eachTypeReachesItsOwnServiceInBothModes() throws Exception {
		File content = folder.newFile("request.xml");
		Files.writeString(content.toPath(), strRequest);
		// Each service type paired with the request path the server must see for it.
		String[][] services = { { "e", "/ebci/pfeo/ws/services/EolService" }, { "n", "/ebci/pfno/ws/services/FileReturnService" },
			{ "s", "/ebci/efes/efws/services/EOLPlusWebService" }, { "f", "/ebci/efes/frrms/ws/services/FileFormService" } };
		try (FakeService service = new FakeService(200, strResponse)) {
			System.setProperty("cra.url", service.url());
			// Only the path is compared, so both modes must map each type to the same path on the
			// host given by cra.url.
			for (boolean bTest : new boolean[] { false, true }) {
				T1Submit.bTestWSDL = bTest;
				for (String[] typeAndPath : services) {
					String[] strReturns = new String[1];
					// strPath keeps only the last request, so each check sees the request just
					// sent.
					assertTrue(T1Submit.connect(content.getPath(), strReturns, "E1", "pw", typeAndPath[0]));
					assertEquals(typeAndPath[1], service.strPath);
				}
			}
		}
	}

	@Test
	public void unknownTypeReturnsErrorMessage() throws Exception {
		File content = folder.newFile("request.xml");
		Files.writeString(content.toPath(), strRequest);
		try (FakeService service = new FakeService(200, strResponse)) {
			System.setProperty("cra.url", service.url());
			String[] strReturns = new String[1];
			assertFalse(T1Submit.connect(content.getPath(), strReturns, "E1", "pw", "x"));
			assertTrue(strReturns[0].startsWith("Bad URL"));
			// Still null, because no request reached the server.
			assertNull(service.strPath);
		}
	}
}
