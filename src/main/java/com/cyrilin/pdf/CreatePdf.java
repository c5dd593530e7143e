/*
 * Renders a SQL query result as a landscape A4 PDF table, saves it under the working directory,
 * zips it and stores the zipped bytes in the ACHREPORTS table. run splits the column-name string
 * and passes it with the query, report id and file name to dynamicPdf. dynamicPdf renders the
 * document into memory: addTableHeader adds one header cell per name, then addTableRows runs the
 * query on its own connection and adds a row-number cell plus one cell per result column. The
 * rendered bytes are written to tempReports/pdf, zipped by DBConnection.zipRptFile, and saved
 * through a second connection.
 */
package com.cyrilin.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.tplus.transform.runtime.TransformContext;
import com.tplus.transform.runtime.TransformException;
import com.tplus.transform.runtime.handler.IInvokable;
import com.tplus.transform.runtime.log.LogFactory;
import com.tplus.transform.util.log.Log;
import com.cyrilin.utils.DBConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CreatePdf implements IInvokable {
	static Log log = LogFactory.getRuntimeLog(CreatePdf.class.getSimpleName());

	public static void main(String[] args) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss.SSS");
			System.out.println("Start " + sdf.format(new Date()));

			String query = "SELECT\n" +
					"    PaymentID,\n" +
					"    OriginalPaymentReference,\n" +
					"    InstructionID,\n" +
					"    OriginalPaymentFunction,\n" +
					"    PartyServiceAssociationCode,\n" +
					"    MethodOfPayment,\n" +
					"    Currency,\n" +
					"    Amount,\n" +
					"    ReceivedDate,\n" +
					"    ValueDate,\n" +
					"    Status\n" +
					"FROM\n" +
					"    PAYMENTCONTROLDATA where  ROWNUM < 2000 order by PaymentID DESC";

			String[] collist = new String[] { "#", "ID Transacci\u00c3\u00b3n", "Referencia de Transacci\u00c3\u00b3n Original",
					"ID de instrucci\u00c3\u00b3n", "Funci\u00c3\u00b3n de pago original", "C\u00c3\u00b3digo de Contrato",
					"M\u00c3\u00a9todo de Pago", "Divisa", "Monto", "Fecha y Hora", "Fecha", "Estado" };
			byte[] bytesPdf = null;
			System.out.println("End " + sdf.format(new Date()));
			FileOutputStream fos = new FileOutputStream(new File(
					"E:\\work\\git\\reports-2.x\\src\\export-data-to-file\\ruta\\table.pdf"));
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}

	/**
	 * Class-level synchronization lets only one thread build a PDF report at a time. An
	 * IOException is printed and not rethrown. Other exceptions, e.g. from the query, reach run.
	 */
	public synchronized static void dynamicPdf(final String[] columnsList, final String query, final String databaseName,
			String reportId, String fileName) throws Exception {
		final Document document = new Document(PageSize.A4.rotate());
		byte[] bytesPdf = null;
		FileOutputStream fos = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			String absolutePath = System.getProperty("user.dir");
			String filePath = absolutePath + File.separator + "tempReports" + File.separator + "pdf" + File.separator;
			new DBConnection().createFilePath(filePath);

			// ".zip" in the file name becomes ".pdf", e.g. "r1.zip" turns into "r1.pdf".
			// reportFile rejects names that resolve outside tempReports/pdf.
			fos = new FileOutputStream(reportFile(filePath, fileName.replace(".zip", ".pdf")));
			// The writer must be attached before document.open(). Output goes to the in-memory
			// buffer bos, not straight to the file.
			PdfWriter.getInstance(document, bos);
			document.open();
			// Cells fill the table left to right and wrap after columnsList.length cells. Each
			// data row adds a number cell plus one cell per query column, so rows line up only
			// when columnsList has one more entry than the query has columns. An example is "#"
			// plus 11 names for an 11-column query.
			final PdfPTable table = new PdfPTable(columnsList.length);
			table.setHorizontalAlignment(Element.ALIGN_LEFT);
			addTableHeader(table, columnsList);
			addTableRows(table, query);

			table.setWidthPercentage(100);
			table.setComplete(true);
			document.add(table);
			// Closing the document finishes the PDF in bos, so the bytes are read only after this
			// call.
			document.close();
			bytesPdf = bos.toByteArray();
			bos.close();
			fos.write(bytesPdf);
			fos.flush();
			fos.close();
			// Zipping reads the .pdf just written and closed, so this step has to follow
			// fos.close().
			bytesPdf = new DBConnection().zipRptFile(fileName.replace(".zip", ".pdf"),
					absolutePath + File.separator + "tempReports" + File.separator + "pdf" + File.separator, "pdf");

			PreparedStatement prpStmt = null;
			Connection con = null;
			try {
				con = new DBConnection().getDBConnection();
				String updPayStatusCon = "UPDATE ACHREPORTS SET REPORTDATA=?,STATUS=? WHERE REPORTID=?";
				prpStmt = con.prepareStatement(updPayStatusCon);

				prpStmt.setBytes(1, bytesPdf);
				prpStmt.setString(2, "ACTIVE");
				prpStmt.setString(3, reportId);
				prpStmt.execute();
			} catch (SQLException e) {
				StringWriter strWr = new StringWriter();
				PrintWriter prtWr = new PrintWriter(strWr);

				e.printStackTrace(prtWr);
				prtWr.flush();
				log.error("Post-Excel Creation " + e.getMessage() + "\r\n" + e.getLocalizedMessage() + "\r\n"
						+ strWr.toString());
				e.printStackTrace();
			} finally {
				try {
					if (prpStmt != null) {
						prpStmt.close();
					}
					con.close();
				} catch (SQLException e) {
					StringWriter strWr = new StringWriter();
					PrintWriter prtWr = new PrintWriter(strWr);

					e.printStackTrace(prtWr);
					prtWr.flush();
					log.error("SQL Connection error " + e.getMessage() + "\r\n" + e.getLocalizedMessage() + "\r\n"
							+ strWr.toString());
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Canonical paths are compared, so a name like "../x.pdf" or an empty name throws IOException
	 * instead of writing outside the pdf folder.
	 */
	private static File reportFile(String dir, String name) throws IOException {
		File base = new File(dir).getCanonicalFile();
		File file = new File(base, name).getCanonicalFile();
		if (!file.toPath().startsWith(base.toPath()) || file.equals(base)) {
			throw new IOException("Invalid report file name: " + name);
		}
		return file;
	}

	/**
	 * Header cells use 10-point Helvetica with zero border width. The class lock is reentrant, so
	 * calling this from dynamicPdf, which already holds it, does not block.
	 */
	private synchronized static void addTableHeader(final PdfPTable table, final String[] columnsList) throws Exception {
		final Font font = FontFactory.getFont(FontFactory.HELVETICA, 10);

		for (int i = 0; i < columnsList.length; i++) {
			PdfPCell header = new PdfPCell();
			header.setHorizontalAlignment(Element.ALIGN_LEFT);
			header.setBorderWidth(0);
			header.setPhrase(new Phrase(columnsList[i], font));
			table.addCell(header);
		}
	}

	/**
	 * Opens and closes its own database connection, separate from the one dynamicPdf later uses
	 * for the ACHREPORTS update. Data cells use 7-point Helvetica with no border.
	 */
	private synchronized static void addTableRows(final PdfPTable table, final String query) throws Exception {
		Connection con = new DBConnection().getDBConnection();
		try {
			Statement statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet resultSet = statement.executeQuery(query);
			int i = 0;
			int colSize = 0;
			final Font font = FontFactory.getFont(FontFactory.HELVETICA, 7);
			while (resultSet.next()) {
				colSize = resultSet.getMetaData().getColumnCount();
				// First cell of each row holds the running row number
				PdfPCell cellDataOne = new PdfPCell(new Phrase(Integer.toString(i + 1), font));
				cellDataOne.setBorder(Rectangle.NO_BORDER);
				table.addCell(cellDataOne);
				for (int col = 0; col < colSize; col++) {
					// Every column is read with getNString, so numbers and dates are shown as the
					// driver's text for them.
					PdfPCell cellData = new PdfPCell(new Phrase(resultSet.getNString(col + 1), font));
					cellData.setBorder(Rectangle.NO_BORDER);
					table.addCell(cellData);
				}
				table.getRow(i);
				// i counts rows read, which numbers the first cell of each row as 1, 2, 3 and so
				// on.
				i++;
			}
			resultSet.close();
			statement.close();
		} finally {
			con.close();
		}
	}

	/**
	 * Inputs are data[0] = column names such as "[#, A, B]" (logged first), data[1] = SQL query,
	 * data[2] = report id and data[3] = zip file name.
	 */
	public Object run(Object[] data, TransformContext c) throws TransformException {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss.SSS");
		System.out.println("Start " + sdf.format(new Date()));
		log.error(((String) data[0]));
		String strColumn = ((String) data[0]).replace("[", "").replace("]", "").replace(", ", ",");
		String[] strColumnList = strColumn.split(",");
		String reportId = null, fileName = null;
		// With fewer than four entries, id and file name stay null, and dynamicPdf fails on the
		// file name; the catch below logs that failure and run still returns null.
		if (data.length > 3) {
			reportId = (String) data[2];
			fileName = (String) data[3];
		}
		try {
			CreatePdf.dynamicPdf(strColumnList, (String) data[1], "", reportId, fileName);
		} catch (Exception e) {
			StringWriter strWr = new StringWriter();
			PrintWriter prtWr = new PrintWriter(strWr);

			e.printStackTrace(prtWr);
			prtWr.flush();
			log.error(e.getMessage() + "\r\n" + e.getLocalizedMessage() + "\r\n" + strWr.toString());
			e.printStackTrace();
		}

		System.out.println("End " + sdf.format(new Date()));
		return null;
	}
}
