/*
 * Starts the web application from the directory in the webapp system property in an embedded Jetty
 * server, after upserting two r_report rows over the JDBC settings in its WEB-INF/web.properties.
 * Each test sends a GET to /report and checks the content type, leading bytes or parsed document
 * of the reply. The static server and base URL come from start, so it must run first. Requests for
 * id 1 rely on the database already holding that report, since it is not inserted here.
 */
package id.co.zennetix.k3pl.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Serves the built war in Jetty and asks it over HTTP, against the database in web.properties.
public class ReportGeneratorServletIT {
	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		String webapp = System.getProperty("webapp");
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(webapp + "/WEB-INF/web.properties")) {
			props.load(in);
		}
		// On a clashing id_report only file_location is overwritten, so reruns reset the paths and
		// keep the other columns.
		try (Connection conn = DriverManager.getConnection(props.getProperty("db"), props.getProperty("user"), props.getProperty("pass"));
				PreparedStatement ps = conn.prepareStatement("insert into r_report values (?, ?, ?, ?) on conflict (id_report) do update set file_location = excluded.file_location")) {
			// it-two lists two locations joined by a semicolon, which twoReportsGiveTwoSheets
			// expects as two sheets, and it-missing names a report file that
			// missingReportAnswersAMessage expects to fail.
			String[][] rows = { { "it-two", "reports/report_list.jasper;reports/report_list.jasper" }, { "it-missing", "reports/missing.jasper" } };
			for (String[] row : rows) {
				ps.setString(1, row[0]);
				ps.setString(2, row[1]);
				ps.setString(3, "title");
				ps.setString(4, "P_TITLE");
				ps.executeUpdate();
			}
		}
		// Port 0 lets the system choose a free port, which is read back from the first connector
		// after start.
		server = new Server(0);
		server.setHandler(new WebAppContext(webapp, "/"));
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/report?";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpURLConnection get(String query) throws IOException {
		return (HttpURLConnection) new URL(base + query).openConnection();
	}

	@Test
	public void pdf() throws Exception {
		HttpURLConnection c = get("id=1&title=Hello");
		assertEquals("application/pdf", c.getContentType());
		byte[] head = new byte[5];
		new DataInputStream(c.getInputStream()).readFully(head);
		assertEquals("%PDF-", new String(head, "US-ASCII"));
	}

	@Test
	public void xlsHoldsTheTitle() throws Exception {
		HttpURLConnection c = get("id=1&type=xls&title=Hello");
		assertEquals("application/vnd.ms-excel", c.getContentType());
		// The title is expected in the second cell of the second row of the first sheet.
		assertEquals("Hello", new HSSFWorkbook(c.getInputStream()).getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
	}

	@Test
	public void docx() throws Exception {
		HttpURLConnection c = get("id=1&type=doc&title=Hello");
		assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", c.getContentType());
		// A docx is a zip archive, so a non-null first entry shows the body is one.
		assertNotNull(new ZipInputStream(c.getInputStream()).getNextEntry());
	}

	@Test
	public void noIdOrUnknownTypeAnswersAnEmptyBody() throws Exception {
		// HttpURLConnection.getInputStream throws on a 4xx or 5xx status, so these cases also need
		// a success status.
		assertEquals(-1, get("title=Hello").getInputStream().read());
		assertEquals(-1, get("id=1&type=txt").getInputStream().read());
	}

	@Test
	public void settingsFileIsClosed() throws Exception {
		// getResponseCode makes each request finish before the descriptors are checked.
		for (int i = 0; i < 5; i++)
			get("id=it-unknown").getResponseCode();
		// Jetty runs in this same JVM, so the Linux /proc/self/fd listing includes files the
		// servlet still holds open.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().endsWith("web.properties"));
	}

	@Test
	public void unknownIdAnswersNotFound() throws Exception {
		assertEquals(404, get("id=it-unknown").getResponseCode());
	}

	@Test
	public void twoReportsGiveTwoSheets() throws Exception {
		assertEquals(2, new HSSFWorkbook(get("id=it-two&type=xls").getInputStream()).getNumberOfSheets());
	}

	@Test
	public void missingReportAnswersAMessage() throws Exception {
		HttpURLConnection c = get("id=it-missing");
		assertEquals("text/plain", c.getContentType());
		assertEquals("Report could not be generated.", new BufferedReader(new InputStreamReader(c.getInputStream())).readLine());
	}
}
