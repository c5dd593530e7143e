/*
 * Supplies JDBC connections in two ways: a direct driver connection kept in a field so closeDB can
 * close it later, and a pooled connection looked up through JNDI that the caller must close
 * itself. It also has helpers that create a directory tree and turn a report file into zip bytes.
 * zipRptFile writes the zip beside the source file, reads it back into memory, then deletes both
 * files, so only the returned array remains.
 */
package com.cyrilin.utils;

import com.tplus.transform.runtime.log.LogFactory;
import com.tplus.transform.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DBConnection {

	/**
	 * Set only by connectToDB. Before that call the field is null, so closeDB throws inside its
	 * try and the empty catch hides it.
	 */
	private Connection conn = null;

	public Connection connectToDB() throws ClassNotFoundException, SQLException {
		Class.forName("oracle.jdbc.OracleDriver");
		conn = DriverManager.getConnection("jdbc:oracle:thin:@db-host.example:1521:ORCL", "DB_USER_PLACEHOLDER", "DB_PASSWORD_PLACEHOLDER");
		return conn;
	}

	/**
	 * Each call looks up the data source and returns a fresh connection that this class does not
	 * keep, so closeDB never closes it.
	 */
	public  Connection getDBConnection() throws ClassNotFoundException, SQLException, NamingException {

		Context initCtxt = new InitialContext();
		DataSource ds = (DataSource) initCtxt.lookup("java:/comp/env/jdbc/VolPayDB");
		return ds.getConnection();
	}
	
	public  void closeDB() {
		try {
			conn.close();
		} catch (Exception e) {

		}

	}

	public void createFilePath(String filePath) throws Exception {
		File file = new File(filePath);
		// mkdirs also creates any missing parent folders, and an existing path is left alone.
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public byte[] zipRptFile(String filename, String filePath, String rptTypeExt) throws IOException {

		Log log = LogFactory.getRuntimeLog("zipRptFileFunc");

		try {

			FileOutputStream fos;
			// The zip name swaps the extension, e.g. r1.xls with rptTypeExt xls becomes r1.zip.
			// replace acts on every match of the dotted extension, not only the last one.
			fos = new FileOutputStream(
					filePath + "/" + filename.replace("." + rptTypeExt, ".zip"));

			ZipOutputStream zos = new ZipOutputStream(fos);

			File file = new File(filePath + "/" + filename);

			FileInputStream fis = new FileInputStream(file);
			// The entry is named by the bare file name, so the archive holds no folder path.
			ZipEntry zipEntry = new ZipEntry(filename);
			zos.putNextEntry(zipEntry);

			byte[] bytes = new byte[1024];
			int len;
			while ((len = fis.read(bytes)) != -1) {
				zos.write(bytes, 0, len);
			}

			// Closing the zip stream writes the archive's central directory, so it must happen
			// before the file is read back.
			zos.flush();
			zos.close();
			fis.close();
			fos.flush();
			fos.close();

			file = new File(filePath + "/" + filename.replace("." + rptTypeExt, ".zip"));
			fis = new FileInputStream(file);

			len = fis.available();
			bytes = new byte[len];

			fis.read(bytes, 0, len);
			fis.close();

			// Removing reports from directory
			new File(filePath + "/" + filename.replace("." + rptTypeExt, ".zip")).delete();
			new File(filePath + "/" + filename).delete();

			return bytes;
		} catch (IOException e) {
			// The exception is rethrown after logging, so the caller still sees the failure.
			log.error( "Exception are : " + e.getMessage());
			throw e;
		}
	}

}
