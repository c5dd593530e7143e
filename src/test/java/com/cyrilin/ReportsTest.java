/*
 * Runs the CSV, PDF and XLS report plug-ins end to end through Host after each test resets the
 * database to two payment rows and report R1 in status NEW. After a run, stored() reads R1's
 * status and unpacks its zip blob into entryName and entryData, which tests check as delimited
 * text, PDF page text or workbook cells. Successful runs must set R1 to ACTIVE, and refused or
 * failing runs must leave it NEW. Some tests compare session counts before and after a run to show
 * the plug-in released its connection.
 */
package com.cyrilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.cyrilin.utils.DBConnection;
import com.cyrilin.xls.CreateXls;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import standin.Host;

/** Runs each report through the stand-in host on the tests' own database and reads back what it stored. */
class ReportsTest {
	/**
	 * ORDER BY fixes the row order, so assertions can expect P1 before P2.
	 */
	static final String QUERY = "SELECT PaymentID, Currency FROM PAYMENTCONTROLDATA ORDER BY PaymentID";

	/**
	 * stored() resets this to null on each call, so a report with no zip reads as null; entryData
	 * then keeps the value from the previous call.
	 */
	String entryName;
	byte[] entryData;

	@BeforeEach
	void rows() throws Exception {
		// Clearing both tables before inserting keeps each test free of rows and statuses left by
		// earlier runs.
		try (Connection con = new DBConnection().getDBConnection(); Statement st = con.createStatement()) {
			st.execute("DELETE FROM PAYMENTCONTROLDATA");
			st.execute("DELETE FROM ACHREPORTS");
			st.execute("INSERT INTO PAYMENTCONTROLDATA (PaymentID, Currency) VALUES ('P1', 'EUR'), ('P2', 'USD')");
			// Every run targets R1, and NEW is the value that shows nothing was stored.
			st.execute("INSERT INTO ACHREPORTS (REPORTID, STATUS) VALUES ('R1', 'NEW')");
		}
	}

	/** The status of report R1, with its zip's one entry read into entryName and entryData. */
	String stored() throws Exception {
		try (Connection con = new DBConnection().getDBConnection();
				PreparedStatement ps = con.prepareStatement("SELECT REPORTDATA, STATUS FROM ACHREPORTS WHERE REPORTID = ?")) {
			ps.setString(1, "R1");
			ResultSet rs = ps.executeQuery();
			rs.next();
			byte[] zip = rs.getBytes(1);
			entryName = null;
			if (zip != null) {
				ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
				ZipEntry entry = in.getNextEntry();
				entryName = entry.getName();
				entryData = in.readAllBytes();
				// Requires the zip to hold exactly one entry.
				assertNull(in.getNextEntry());
			}
			return rs.getString(2);
		}
	}

	@ParameterizedTest
	@CsvSource({ "csv, ',', csv", "txt, ';', txt" })
	void csvReportStoresDelimitedRows(String type, String delimiter, String extension) throws Exception {
		// The arguments after the class name reach run as its params in this order; the last one,
		// csv or txt, selects the delimiter and extension.
		Host.main(new String[] { "com.cyrilin.csv.CreateCSV", "[ID, Currency]", QUERY, "R1", "pay.zip", type });

		assertEquals("ACTIVE", stored());
		assertEquals("pay." + extension, entryName);
		// For txt every comma becomes ';', giving "ID;Currency;\r\nP1;EUR;\r\nP2;USD;\r\n": each
		// field, the last one included, ends with the delimiter, and each line ends with CRLF.
		assertEquals("ID,Currency,\r\nP1,EUR,\r\nP2,USD,\r\n".replace(",", delimiter),
				new String(entryData, StandardCharsets.UTF_8));
	}

	@Test
	void pdfReportStoresLandscapeTableOfNumberedRows() throws Exception {
		// The leading "#" header expects a first column that numbers the rows from 1.
		Host.main(new String[] { "com.cyrilin.pdf.CreatePdf", "[#, ID, Currency]", QUERY, "R1", "pay.zip" });

		assertEquals("ACTIVE", stored());
		assertEquals("pay.pdf", entryName);
		PdfReader pdf = new PdfReader(entryData);
		// The page is landscape when its width after rotation exceeds its height.
		assertTrue(pdf.getPageSizeWithRotation(1).getWidth() > pdf.getPageSizeWithRotation(1).getHeight());
		assertEquals("# ID Currency\n1 P1 EUR\n2 P2 USD", PdfTextExtractor.getTextFromPage(pdf, 1));
	}

	@Test
	void xlsReportStoresSheetWithColumnLabels() throws Exception {
		Host.main(new String[] { "com.cyrilin.xls.CreateXls", "[ID, Currency]", QUERY, "Payments", "-", "R1", "pay.zip" });

		assertEquals("ACTIVE", stored());
		assertEquals("pay.xls", entryName);
		Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(entryData)).getSheet("Payments");
		// The header row is expected to hold the query's column labels in upper case, not the
		// header list passed in.
		assertRow(sheet.getRow(0), "PAYMENTID", "CURRENCY");
		assertRow(sheet.getRow(1), "P1", "EUR");
		assertRow(sheet.getRow(2), "P2", "USD");
	}

	@Test
	void xlsReportFromCopiedTemplateWritesRowsUnderItsTitles() throws Exception {
		// Removing the file, and its folder if that folder is empty, makes the run start with
		// nothing at that path.
		File copy = new File("report/PaymentControlDataManualActionTemplate.xlsx");
		copy.delete();
		copy.getParentFile().delete();

		CreateXls.dynamicXls(QUERY, "", "Sheet 1", copy.getPath(), "R1", "pay.zip");

		assertEquals("ACTIVE", stored());
		Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(entryData)).getSheet("Sheet 1");
		// The template's title row stays in place, and data rows start at row 1.
		assertEquals("Pago id", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("OriginalPaymentReference", sheet.getRow(0).getCell(1).getStringCellValue());
		assertRow(sheet.getRow(1), "P1", "EUR");
		assertRow(sheet.getRow(2), "P2", "USD");
	}

	@ParameterizedTest
	@CsvSource({ "com.cyrilin.csv.CreateCSV, csv", "com.cyrilin.pdf.CreatePdf, pdf" })
	void fileNameLeavingItsFolderIsRefused(String plugIn, String type) throws Exception {
		// The test expects status NEW, no zip, and no file written outside the type's folder.
		Host.main(new String[] { plugIn, "[#, ID, Currency]", QUERY, "R1", "../escaped.zip", type });

		assertEquals("NEW", stored());
		assertNull(entryName);
		assertFalse(new File("tempReports/escaped." + type).exists());
	}

	@ParameterizedTest
	@CsvSource({ "com.cyrilin.csv.CreateCSV, csv", "com.cyrilin.pdf.CreatePdf, pdf" })
	void reportWithFailingQueryStoresNothingAndReleasesItsConnection(String plugIn, String type) throws Exception {
		// Equal counts before and after show that the plug-in closed its connection even though
		// its query failed.
		int sessions = sessions();
		Host.main(new String[] { plugIn, "[#, ID]", "SELECT NoSuchColumn FROM PAYMENTCONTROLDATA", "R1", "pay.zip", type });

		assertEquals(sessions, sessions());
		assertEquals("NEW", stored());
	}

	@Test
	void reportThatCannotBeZippedStoresNothing() throws Exception {
		// A directory at the zip's path makes writing the zip fail.
		File blocked = new File("tempReports/csv/pay.zip");
		blocked.mkdirs();
		Host.main(new String[] { "com.cyrilin.csv.CreateCSV", "[ID, Currency]", QUERY, "R1", "pay.zip", "csv" });
		// The directory is empty, so delete succeeds and frees the path for later tests.
		blocked.delete();

		assertEquals("NEW", stored());
	}

	@Test
	void xlsReportWithoutItsSheetOrReportIdStoresNothing() throws Exception {
		int sessions = sessions();
		// These runs use, in turn, an empty sheet name, an empty sheet name and template, a sheet
		// name the template lacks, and params that stop before the report id.
		Host.main(new String[] { "com.cyrilin.xls.CreateXls", "[ID, Currency]", QUERY, "", "-", "R1", "pay.zip" });
		CreateXls.dynamicXls(QUERY, "", "", "", "R1", "pay.zip");
		CreateXls.dynamicXls(QUERY, "", "Payments", "report/PaymentControlDataManualActionTemplate.xlsx", "R1", "pay.zip");
		Host.main(new String[] { "com.cyrilin.xls.CreateXls", "[ID, Currency]", QUERY, "Payments" });

		assertEquals(sessions, sessions());
		assertEquals("NEW", stored());
		assertNull(entryName);
	}

	/** The number of open sessions of the database, this one's included. */
	static int sessions() throws Exception {
		try (Connection con = new DBConnection().getDBConnection(); Statement st = con.createStatement()) {
			// The count includes this query's own connection, which is the same on both sides of
			// the comparison, so it cancels out.
			ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
			rs.next();
			return rs.getInt(1);
		}
	}

	static void assertRow(Row row, String... values) {
		// getLastCellNum is one past the last cell index, so it equals the cell count for cells
		// starting at 0, and extra columns fail the check.
		assertEquals(values.length, row.getLastCellNum());
		for (int i = 0; i < values.length; i++) {
			assertEquals(values[i], row.getCell(i).getStringCellValue());
		}
	}
}
