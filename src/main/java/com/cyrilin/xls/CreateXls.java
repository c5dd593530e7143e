/*
 * Runs an SQL query over a JNDI connection, writes the rows into an XLSX workbook, zips it, and
 * stores the zip bytes with status ACTIVE in the ACHREPORTS row for the given report id. run
 * unpacks its params array and calls dynamicXls. dynamicXls first copies a bundled template
 * resource into report/, then collects every row in a map keyed by row number before building any
 * cells. It writes the workbook to a temp folder under the working directory and hands that file
 * to zipRptFile. Failures are logged and swallowed, so callers get no error back.
 */
package com.cyrilin.xls;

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
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CreateXls implements IInvokable {

	static Log log = LogFactory.getRuntimeLog(CreateXls.class.getSimpleName());

	/**
	 * Synchronized on the class, so concurrent calls cannot interleave writes to the shared
	 * report/ file or the temp folder.
	 */
	public static synchronized void dynamicXls(String query, String databaseName, String sheetName, String template,
			String reportId, String fileName) {

		byte[] bytesXls = null;
		int i = 0;
		int startRow = 0;

		// Declare workbook objects
		Sheet sheet = null;
		Workbook workbook = null;

		ResultSet rs = null;
		Connection con = null;
		Statement ps = null;

		// Keys are decimal strings, which TreeMap sorts as text ("10" before "2"). The sheet loop
		// fetches each key by number with get, so that sort order never affects row order.
		Map<String, Object[]> datos = new TreeMap<String, Object[]>();

		FileOutputStream fos = null;
		
		try {
			// The relative path resolves against the process working directory.
			new DBConnection().createFilePath("report");
			fos = new FileOutputStream("report/PaymentControlDataManualActionTemplate.xlsx");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		byte[] templateWrite = null;
		// Returns null when the resource is absent; the output file opened above is then left
		// empty.
		InputStream is = CreateXls.class.getResourceAsStream("/template/PaymentControlDataManualActionTemplate.xlsx");
		
		try {
			if (is != null) {
				templateWrite = is.readAllBytes();
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(templateWrite, 0, templateWrite.length);
				
				baos.writeTo(fos);
				baos.flush();
				baos.close();
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		String absolutePath = System.getProperty("user.dir");

			try {
				con = new DBConnection().getDBConnection();

				// These checks run after the connection opens, so the catch below still closes it.
				if (sheetName == null || sheetName.isEmpty()) {
					throw new Exception("SheetName parameter can not be empty.");
				}
				if (query == null || query.isEmpty()) {
					throw new Exception("Query parameter can not be empty.");
				}

				ps = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

				rs = ps.executeQuery(query);

				new DBConnection()
						.createFilePath(absolutePath + File.separator + "tempReports" + File.separator + "xls" + File.separator);

				// A fileName of r1.zip gives r1.xls here. A null fileName throws at this point and
				// ends the call through the catch below.
				fos = new FileOutputStream(absolutePath + File.separator + "tempReports" + File.separator + "xls" + File.separator + fileName.replace(".zip", ".xls"));
								
				// run always passes an empty template, so calls from run take this branch.
				if (template == null || template.isEmpty()) {
					// No template: the first row holds the column labels
					i = 1;
					// The header takes key 1, so data keys continue from 2, and startRow 0 puts
					// the header on sheet row 0.
					startRow = 0;
					
					int colSize = rs.getMetaData().getColumnCount();

					Object[] colList = new Object[colSize];

					for (int cc = 0; cc < colSize; cc++) {
						colList[cc] = rs.getMetaData().getColumnLabel( (cc + 1 ) );
					}

					datos.put(Integer.toString(1), colList);

					workbook = new XSSFWorkbook();

					sheet = workbook.createSheet(sheetName);
				} else {
					i = 0;
					// With a template, data keys start at 1, and startRow 1 keeps sheet row 0 for
					// the template's own first row.
					startRow = 1;
					// The template string is opened as a file path.
					workbook = new XSSFWorkbook( template );
					sheet = workbook.getSheet(sheetName);
					if (sheet == null) {
						throw new Exception("Sheet " + sheetName + " not found in template.");
					}
				}

				while (rs.next()) {
					i++;
					int colSize = rs.getMetaData().getColumnCount();

					Object[] rowList = new Object[colSize];

					for (int cc = 0; cc < colSize; cc++) {

						// Every column is read as text. A SQL NULL leaves its slot null, which
						// later becomes a blank cell.
						if (rs.getNString((cc + 1)) != null) {
							rowList[cc] = rs.getNString((cc + 1));
						}

					}

					datos.put(Integer.toString(i), rowList);
				}

			} catch (Exception e) {
				// On any setup or query failure, this closes what was opened and returns without
				// writing a file or updating the report.
				StringWriter strWr = new StringWriter();
				PrintWriter prtWr = new PrintWriter(strWr);
				e.printStackTrace(prtWr);
				prtWr.flush();
				log.error( "Pre-Excel Creation " + e.getMessage() + "\r\n" + e.getLocalizedMessage() + "\r\n" + strWr.toString() );
				e.printStackTrace();
				try {
					if (fos != null) {
						fos.close();
					}
					if (ps != null) {
						ps.close();
					}
					if (con != null) {
						con.close();
					}
				} catch (IOException | SQLException e1) {
					e1.printStackTrace();
				}
				return;
			}

			int numeroRenglon = 0;
			// Keys run from 1 to size with no gaps, because i rises once per entry. The sheet row
			// is numeroRenglon plus startRow, e.g. key 3 with startRow 1 lands on row 3, and
			// without a template on row 2.
			for (int g = 1; g <= datos.size(); g++) {
				Row row = sheet.createRow(numeroRenglon++ + startRow);

				Object[] arregloObjetos = datos.get(Integer.toString(g));
				int numeroCelda = 0;

				for (Object obj : arregloObjetos) {

					Cell cell = row.createCell(numeroCelda++);

					// Collected values are only strings or nulls, so in practice each value goes
					// through the String branch.
					if (obj != null && obj instanceof String) {
						cell.setCellValue((String) obj);
					}

					else if (obj != null && obj instanceof Integer) {
						cell.setCellValue((Integer) obj);
					}

				}
			}

			try {

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The workbook is serialized to memory first, then written to the temp file opened
				// earlier.
				workbook.write(bos);
				bytesXls = bos.toByteArray();
				bos.close();

				fos.write(bytesXls);
				fos.flush();
				fos.close();

				// zipRptFile deletes the .xls and the .zip it creates, so after this call only the
				// bytes remain.
				bytesXls = new DBConnection().zipRptFile(fileName.replace(".zip", ".xls"), absolutePath + File.separator + "tempReports" + File.separator + "xls" + File.separator, "xls");

				PreparedStatement prpStmt = null;
				try {
					// The update runs on the query's connection, before the finally block closes
					// it.
					prpStmt = con.prepareStatement("UPDATE ACHREPORTS SET REPORTDATA=?,STATUS=? WHERE REPORTID=?");
					prpStmt.setBytes(1, bytesXls);
					prpStmt.setString(2, "ACTIVE");
					prpStmt.setString(3, reportId);
					prpStmt.execute();	
				} catch (SQLException e1) {
					StringWriter strWr = new StringWriter();
					PrintWriter prtWr = new PrintWriter(strWr);
					e1.printStackTrace(prtWr);
					prtWr.flush();
					log.error("Post-Excel Creation " + e1.getMessage() + "\r\n" + e1.getLocalizedMessage() + "\r\n" + strWr.toString());
					e1.printStackTrace();
				} finally {
					try {
						if (prpStmt != null) {
							prpStmt.close();
						}
					  } catch(SQLException e) {
						  StringWriter strWr = new StringWriter();
							PrintWriter prtWr = new PrintWriter(strWr);
							e.printStackTrace(prtWr);
							prtWr.flush();
							log.error("SQL Connection error " + e.getMessage() + "\r\n" + e.getLocalizedMessage() + "\r\n" + strWr.toString() );
							e.printStackTrace();
					  }
				}

			} catch (IOException e) {
				StringWriter strWr = new StringWriter();
				PrintWriter prtWr = new PrintWriter(strWr);
				e.printStackTrace(prtWr);
				prtWr.flush();
				log.error( "Post-Excel Creation " + e.getMessage() + "\r\n" + e.getLocalizedMessage() + "\r\n" + strWr.toString() );
				e.printStackTrace();
			} finally {
				try {
					rs.close();
					ps.close();
					con.close();
					fos.close();
				  } catch(SQLException | IOException e) {
					  StringWriter strWr = new StringWriter();
						PrintWriter prtWr = new PrintWriter(strWr);
						e.printStackTrace(prtWr);
						prtWr.flush();
						log.error( "SQL Connection error " + e.getMessage() + "\r\n" + e.getLocalizedMessage() + "\r\n" + strWr.toString() );
						e.printStackTrace();
				  }
			}
	}

	public static void main(String[] args) throws Exception {

		SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss.SSS");
		System.out.println("Start ".concat(sdf.format(new Date())));

		String query = "SELECT\n" + "    PaymentID AS \"Pago id\",\n" + "    OriginalPaymentReference," + "\n"
				+ "    InstructionID," + "\n" + "    OriginalPaymentFunction," + "\n"
				+ "    PartyServiceAssociationCode," + "\n" + "    MethodOfPayment," + "\n" + "    Currency," + "\n"
				+ "    Amount," + "\n" + "    ReceivedDate," + "\n" + "    ValueDate," + "\n" + "    Status" + "\n"
				+ "FROM\n" + "    PAYMENTCONTROLDATA where  ROWNUM < 200  order by PaymentID DESC";

		String databaseName = "";
		String template = "PaymentControlData_manual_action-Template.xlsx";

		System.out.println("End ".concat(sdf.format(new Date())));

		FileOutputStream out = new FileOutputStream(new File("./ruta/table.xlsx"));
		
			out.close();			
	}
	
	@Override
	public Object run(Object[] params, TransformContext c) throws TransformException {

		SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss.SSS");
		System.out.println("Start ".concat(sdf.format(new Date())));
		log.error("Start ".concat(sdf.format(new Date())));
		String[] strColumn = null;

		if (params.length>0 && params[0] != null){
			strColumn = ((String) params[0]).replace("[", "").replace("]", "").replace(", ",",").split(",");
		} 
		
		String reportId = null;
		String fileName = null;
		
		// The report id and file name are read only when there are at least six params. Otherwise
		// both stay null, and dynamicXls fails at the file name and returns early. params[3] is
		// never read.
		if (params.length > 5) {
			reportId = (String) params[4];
			fileName = (String) params[5];
		}
		
		try {
			// Three or more params take params[2] as the sheet name, exactly two fall back to
			// "Sheet 1", and fewer do nothing.
			if (params.length > 2) {
				dynamicXls((String)params[1], "", (String)params[2], "", reportId, fileName);
			} else if ( params.length > 1){
				dynamicXls((String)params[1], "", "Sheet 1", "", reportId, fileName);								
			}
		} catch (Exception e) {
			StringWriter strWr = new StringWriter();
			PrintWriter prtWr = new PrintWriter(strWr);
			e.printStackTrace(prtWr);
			prtWr.flush();
			log.error(e.getMessage() + "\r\n" + e.getLocalizedMessage() + "\r\n" + strWr.toString());
			e.printStackTrace();
		}

		log.error("End ".concat(sdf.format(new Date())));
		System.out.println("End ".concat(sdf.format(new Date())));
		return null;
	}	
}
