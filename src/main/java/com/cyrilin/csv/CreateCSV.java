/*
 * Turns a SQL query result into a delimited text report, saves it under the working directory,
 * zips it and stores the zipped bytes in the ACHREPORTS table. The transform runtime calls run,
 * which splits the column-name string and passes it with the query, report id, file name and
 * report type to dynamicCsv. dynamicCsv builds the header and every data row in one StringBuilder
 * and writes it to disk in a single call. After the file is closed, DBConnection.zipRptFile packs
 * it, and a second connection updates the report row. reportFile keeps the output file inside the
 * report directory.
 */
package com.cyrilin.csv;

import com.tplus.transform.runtime.TransformContext;
import com.tplus.transform.runtime.TransformException;
import com.tplus.transform.runtime.handler.IInvokable;
import com.tplus.transform.runtime.log.LogFactory;
import com.tplus.transform.util.log.Log;
import com.cyrilin.utils.DBConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Entry point for the transform runtime is run; the static log is shared by every call of the
 * class.
 */
public class CreateCSV implements IInvokable {
	static Log log = LogFactory.getRuntimeLog(CreateCSV.class.getSimpleName());

	/**
	 * Standalone start: prints start and end times around a sample query on PAYMENTCONTROLDATA
	 * (newest PaymentID first, ROWNUM < 2000, so at most 1999 rows) and a header list, then opens
	 * an output stream at a fixed local path.
	 */
	public static void main(String[] args) {
		try {
			// The pattern gives day, unpadded month, year and 12-hour time with milliseconds, with
			// no AM/PM marker.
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
	 * Class-level synchronization lets only one thread build a CSV report at a time. Exceptions
	 * from the query or from writing the file propagate to the caller. Errors in the final
	 * ACHREPORTS update are only logged.
	 */
	public synchronized static void dynamicCsv(final String[] columnsList, final String query, final String databaseName,
			String reportId, String fileName, String reportType) throws Exception {
		final StringBuilder strBuilder = new StringBuilder("");
		String colName = "";
		byte[] bytesCSV = null;
		// A report type of "csv", in any letter case, gives a comma and the csv folder. Any other
		// value, e.g. "txt" or "xls", gives a semicolon and the txt folder. A null report type
		// throws a NullPointerException here.
		String rptTypDelim = (reportType.equalsIgnoreCase("csv")) ? "," : ";";
		String rptTyp = (reportType.equalsIgnoreCase("csv")) ? "csv" : "txt";
		String delimCRLF = "\r\n";
		// Every header name is followed by the delimiter, so {"A","B"} with csv becomes
		// "A,B,\r\n"; data rows below follow the same trailing-delimiter form.
		for (int i = 0; i < columnsList.length; i++) {
			strBuilder.append(columnsList[i]);
			strBuilder.append(rptTypDelim);
		}
		strBuilder.append(delimCRLF);
		String absolutePath = System.getProperty("user.dir");

		// Output folder is <working dir>/tempReports/csv/ or .../txt/, created by createFilePath
		// before the file is opened.
		String filePath = absolutePath + File.separator + "tempReports" + File.separator + rptTyp + File.separator;

		new DBConnection().createFilePath(filePath);

		// The file name's ".zip" becomes the report extension, e.g. "r1.zip" turns into "r1.csv".
		// reportFile rejects names that resolve outside the folder.
		FileOutputStream fos = new FileOutputStream(reportFile(filePath, fileName.replace(".zip", "." + rptTyp)));
		Connection con = null;
		try {
			con = new DBConnection().getDBConnection();
			Statement statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet resultSet = statement.executeQuery(query);
			int i = 0;
			int colSize = 0;
			int columnCount = resultSet.getMetaData().getColumnCount();
			// Log name and type details of every result column
			for (i = 1; i < columnCount + 1; i++) {
				colName = resultSet.getMetaData().getColumnName(i);
				log.error(colName + "=" + resultSet.getMetaData().getColumnType(i) + "="
						+ resultSet.getMetaData().getColumnTypeName(i) + "=" + resultSet.getMetaData().getColumnClassName(i));
			}
			// Column count is re-read from metadata for each row, and the cell count per row
			// follows the query, not columnsList.
			while (resultSet.next()) {

				colSize = resultSet.getMetaData().getColumnCount();
				for (int col = 1; col < colSize + 1; col++) {
					// A SQL NULL writes nothing, but the delimiter below is still appended so
					// later fields stay in their columns.
					if (resultSet.getObject(col) != null) {
						Object obj = resultSet.getObject(col);

						// Every branch appends the value's toString() text, so numbers and dates
						// appear in their Java default format.
						if (obj instanceof String) {
							strBuilder.append(((String) obj));
						} else if (obj instanceof BigDecimal) {
							strBuilder.append(((BigDecimal) obj));
						} else if (obj instanceof Date) {
							strBuilder.append(((Date) obj));
						} else if (obj instanceof Timestamp) {
							strBuilder.append(((Timestamp) obj));
						} else {
							strBuilder.append((obj.toString()));
						}
					}
					strBuilder.append(rptTypDelim);
				}
				strBuilder.append(delimCRLF);
				i++;
			}

			// The whole report is held in memory until now and is encoded with the platform
			// default charset.
			fos.write(strBuilder.toString().getBytes());

			fos.flush();

			resultSet.close();
			statement.close();
		} finally {
			// The file and the query connection are closed even when the query fails; the
			// exception then reaches run.
			fos.close();
			if (con != null) {
				con.close();
			}
		}
		// Zipping reads the file written above, so it must come after fos.close() in the finally
		// block.
		bytesCSV = new DBConnection().zipRptFile(fileName.replace(".zip", "." + rptTyp),
				absolutePath + File.separator + "tempReports" + File.separator + rptTyp + File.separator, rptTyp);

		PreparedStatement prpStmt = null;
		try {
			con = new DBConnection().getDBConnection();
			String updPayStatusCon = "UPDATE ACHREPORTS SET REPORTDATA=?,STATUS=? WHERE REPORTID=?";
			prpStmt = con.prepareStatement(updPayStatusCon);

			prpStmt.setBytes(1, bytesCSV);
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

	}

	/**
	 * Both paths are canonicalized before comparing. With dir ".../tempReports/csv/", the name
	 * "../x.csv" resolves to ".../tempReports/x.csv", which does not start with the base and
	 * throws IOException. An empty name resolves to the base itself and is rejected too.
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
	 * Inputs are data[0] = column names such as "[A, B, C]", data[1] = SQL query, data[2] = report
	 * id, data[3] = zip file name and data[4] = report type.
	 */
	public Object run(Object[] data, TransformContext c) throws TransformException {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss.SSS");
		log.info("Start " + sdf.format(new Date()));
		// "[A, B, C]" loses its brackets, then ", " becomes ",", giving "A,B,C" and the array
		// {"A","B","C"}. A comma inside a column name would split it.
		String strColumn = ((String) data[0]).replace("[", "").replace("]", "").replace(", ", ",");
		String[] strColumnList = strColumn.split(",");
		String reportId = null, fileName = null, reportType = null;
		// With five or more entries, id, file name and type are read. Otherwise all three stay
		// null and dynamicCsv fails, which the catch below logs.
		if (data.length > 4) {
			reportId = (String) data[2];
			fileName = (String) data[3];
			reportType = (String) data[4];
		}
		try {
			CreateCSV.dynamicCsv(strColumnList, (String) data[1], "", reportId, fileName, reportType);
		} catch (Exception e) {
			StringWriter strWr = new StringWriter();
			PrintWriter prtWr = new PrintWriter(strWr);

			e.printStackTrace(prtWr);
			prtWr.flush();
			log.error(e.getMessage() + "\r\n" + e.getLocalizedMessage() + "\r\n" + strWr.toString());
			strWr.flush();
			prtWr.close();
			try {
				strWr.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		log.info("End " + sdf.format(new Date()));
		return null;
	}

}
