/*
 * Serves a report chosen by the id request parameter: it reads database settings from
 * WEB-INF/web.properties, opens a JDBC connection, and looks up the report's template paths and
 * parameter names in r_report. It then fills each JasperReports template with values taken from
 * the request and writes the result as PDF, XLS or DOCX. GET and POST share one path through
 * doProcess. The connection opened there is closed in its finally block whatever the outcome.
 */
package id.co.zennetix.k3pl.controller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporterParameter;

public class ReportGeneratorServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doProcess(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doProcess(request, response);
	}

	/**
	 * Without an id parameter it returns before any settings are read, leaving the response empty.
	 */
	private void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ServletOutputStream servletOutputStream = response.getOutputStream();
		Connection conn = null;
		Properties props = new Properties();
		if(request.getParameter("id") == null)
			return;
		
		try {
			// getRealPath resolves the properties file inside the deployed web application; a
			// missing file raises FileNotFoundException, which the catch below answers with 500.
			try (FileInputStream propsFile = new FileInputStream(getServletContext().getRealPath("WEB-INF" + File.separator + "web.properties"))) {
				props.load(propsFile);
			}
			// The class property names the JDBC driver to load before DriverManager can open a
			// connection from the db, user and pass properties.
			Class.forName(props.getProperty("class"));
			conn = DriverManager.getConnection(props.getProperty("db"), props.getProperty("user"), props.getProperty("pass"));

			// Get report location
			StringBuffer sql = new StringBuffer()
					.append("select * from r_report ")
					.append("where id_report = ?");
			PreparedStatement ps = conn.prepareStatement(sql.toString());
			ps.setString(1, request.getParameter("id"));
			ResultSet rs = ps.executeQuery();
			StringBuffer sbPath = new StringBuffer();
			String[] webParams = null;
			String[] reportParams = null;
			// Each matching row's FILE_LOCATION is appended to sbPath, while webParams and
			// reportParams keep only the split lists of the last row read.
			while (rs.next()) {
				sbPath.append(rs.getString("FILE_LOCATION"));
				// WEB_PARAMS and REPORT_PARAMS are semicolon-separated lists paired by position:
				// the i-th request parameter name supplies the i-th report parameter.
				webParams = rs.getString("WEB_PARAMS").split(";");
				reportParams = rs.getString("REPORT_PARAMS").split(";");
			}
			// An id that matches no row answers 404.
			if(reportParams == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			// Execute report
			Map parameters = new HashMap();
			// For example, REPORT_PARAMS "START;END" with WEB_PARAMS "from;to" maps START to the
			// request value of from and END to that of to; a request parameter that is absent puts
			// null in the map.
			for (int i = 0; i < reportParams.length; i++)
				parameters.put(reportParams[i], request.getParameter(webParams[i]));
			// FILE_LOCATION may list several template paths separated by semicolons; each is
			// filled in order with the same parameter map and connection.
			String[] pathAr = sbPath.toString().split(";");
			ArrayList<JasperPrint> list = new ArrayList<JasperPrint>();
			for (int i = 0; i < pathAr.length; i++) {
				File reportFile = new File(getServletContext().getRealPath(pathAr[i]));
				list.add(JasperFillManager.fillReport(reportFile.getPath(), parameters, conn));
			}
			
			// Render report
			String reportType = request.getParameter("type") == null ? "pdf" : request.getParameter("type");
			if(reportType.equalsIgnoreCase("pdf")) {
				response.setContentType("application/pdf");
				// PDF output uses only the first filled report, whereas the xls and doc branches
				// export the whole list.
				JasperExportManager.exportReportToPdfStream(list.get(0), servletOutputStream);
			}else if(reportType.equalsIgnoreCase("xls")){
				response.setContentType("application/vnd.ms-excel");
				// The exporter writes into a memory buffer, which is copied to the response only
				// after exportReport completes.
				final ByteArrayOutputStream output = new ByteArrayOutputStream();
				final JRXlsExporter exporterXLS = new JRXlsExporter();
				exporterXLS.setParameter(JRXlsExporterParameter.JASPER_PRINT_LIST, list);
				exporterXLS.setParameter(JRXlsExporterParameter.OUTPUT_STREAM, output);
				// Each page becomes its own sheet, cell types are detected from their values, and
				// neither a white background nor removal of empty space between rows is applied.
				exporterXLS.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.TRUE);
				exporterXLS.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
				exporterXLS.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
				exporterXLS.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.FALSE);
				exporterXLS.exportReport();
				servletOutputStream.write(output.toByteArray());
			}else if(reportType.equalsIgnoreCase("doc")){
				response.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
				final ByteArrayOutputStream output = new ByteArrayOutputStream();
				final JRDocxExporter docExporter = new JRDocxExporter();
				docExporter.setParameter(JRDocxExporterParameter.JASPER_PRINT_LIST, list);
				docExporter.setParameter(JRDocxExporterParameter.OUTPUT_STREAM, output);
				// FLEXIBLE_ROW_HEIGHT lets table rows grow to fit their content.
				docExporter.setParameter(JRDocxExporterParameter.FLEXIBLE_ROW_HEIGHT, Boolean.TRUE);
				docExporter.exportReport();
				servletOutputStream.write(output.toByteArray());
			}
			servletOutputStream.flush();
			servletOutputStream.close();
		}catch (FileNotFoundException fe) {
			fe.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }catch (ClassNotFoundException e) {
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}catch (SQLException e) {
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}catch (JRException e) {
			e.printStackTrace();
			// Settings, driver and database failures answer 500; fill or export failures send a message.
			response.setContentType("text/plain");
			response.getOutputStream().print("Report could not be generated.");
    }finally {
			// Any failure while closing the connection is swallowed, so the response already
			// produced above is what the client receives.
			try {
				if(conn != null)
					conn.close();
			}catch (Exception e) {
				// do nothing
			}
    }
	}
}
