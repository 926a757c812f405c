package com.ibm.sysmgmt.install;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.core.IFeatureReference;

/**
 * InstallHandler that applies the ETPM Common database DDL updates.
 */
public class ETPMCommonFeatureInstallHandler extends InstallHandler {

	// this is the APP/DB specific part of the install
	private final String JNDI_NAME = "jdbc/ProxyDS";
	private final String APP_ID = "rcs";
	private final String CLASSNAME = ETPMCommonFeatureInstallHandler.class.getName();

	private boolean isOracle = false;
	private boolean isSqlserver = false;
	private boolean isDb2 = false;
	private boolean isDerby = false;
	private String sqlServerCollation = null;

	/* (non-Javadoc)
	 * @see com.ibm.sysmgmt.install.InstallHandler#completeConfigure()
	 */
	@Override
	public void completeConfigure() throws CoreException {
		// DDL upgrades, DB2 reorg and the foreign key move run only on an update, not on a first
		// install.
		if (update) {
			String method = "completeConfigure";
			logger.entering(CLASSNAME, method);
			processDDL();
			// Reorg follows the DDL so that tables the DDL put into reorg pending become usable
			// before the foreign key change.
			reorgDB2Tables();
			changeFKReference("FILE_SYSTEM_MOUNT", "SERVER_ID", "SERVER", "MANAGED_SYSTEM", "MANAGED_SYSTEM_ID");
			logger.exiting(CLASSNAME, method);
		}

	}

	/* (non-Javadoc)
	 * @see com.ibm.sysmgmt.install.InstallHandler#completeUnconfigure()
	 */
	@Override
	public void completeUnconfigure() throws CoreException {
		// ignore any cleanup

	}

	/**
	 * Process all DDL packaged with bundle.
	 * DDL should be formatted in the form of ETPMCommon_A_B_C_D.ddl (where A is major version, B is minor version, C is service
	 * component, and D is qualifier). 
	 * We do this so that we could easily compare the DDL version with the current installed feature version.  This
	 * way, we can assume that if the DDL version is newer, then we need to process it.
	 * @throws CoreException 
	 */
	private void processDDL() throws CoreException {
		String method = "processDDL";
		logger.entering(CLASSNAME, method);

		IFeatureReference fRef = getFeatureVersion("com.ibm.tivoli.tpm.common.feature", InstallConstants.FEATURE_PREVIOUS, feature);
		PluginVersionIdentifier currentFeatureVersion = fRef.getVersionedIdentifier().getVersion();
		logger.logp(Level.FINER, CLASSNAME, method, "Current installed version of ETPM Common Feature: " + currentFeatureVersion);

		for (int majorComponent=5; majorComponent<=10; majorComponent++) {
			for (int minorComponent=0; minorComponent<=10; minorComponent++) {
				for (int serviceComponent=0; serviceComponent<=10; serviceComponent++) {
					for (int qualifierComponent=0; qualifierComponent<=10; qualifierComponent++) {
						// Names are built without zero padding, so 5_10_0_0 and 5_2_0_0 are
						// distinct files; every combination from 5_0_0_0 to 10_10_10_10 is probed,
						// and component values above 10 are never found.
						String versionToCheck = majorComponent + "_" + minorComponent + "_" + serviceComponent  + "_" + qualifierComponent;
						boolean check = true;
						// also check the shorter names obtained by dropping trailing "_0" parts
						while (check) {
							String path = "/com/ibm/sysmgmt/install/ddl/ETPMCommon_" + versionToCheck + ".ddl";
							logger.logp(Level.FINEST, CLASSNAME, method, "Checking if DDL exists: " + path);
							InputStream is = ETPMCommonFeatureInstallHandler.class.getResourceAsStream(path);
							if (is != null) {
								logger.logp(Level.FINER, CLASSNAME, method, "Found DDL for path: " + path);
								String split[] = versionToCheck.split("_");
								PluginVersionIdentifier p = null;
								// Names with three or fewer parts are compared as
								// major.minor.service with no qualifier. ETPMCommon_6_1.ddl, for
								// example, becomes 6.1.0.
								if (split.length <= 3 )
									p = new PluginVersionIdentifier(majorComponent, minorComponent, serviceComponent);
								else
									p = new PluginVersionIdentifier(majorComponent, minorComponent, serviceComponent, "" + qualifierComponent);
								logger.logp(Level.FINER, CLASSNAME, method, "Checking if DDL version: " + p.toString() + " is greater than current feature");
								// Only files newer than the installed feature are applied. Files
								// are visited in ascending numeric order, so their DDL runs oldest
								// first.
								if (p.isGreaterThan(currentFeatureVersion)) {
									logger.logp(Level.FINER, CLASSNAME, method, "Version is newer, will be processing: " + path);
									processDDLFile(is, path);
								} else {
									// A DDL file that is not processed is closed here; processDDLFile closes the others.
									try {
										is.close();
									} catch (IOException e) {
										logger.logp(Level.SEVERE, CLASSNAME, method, "Error closing DDL: " + path, e);
									}
								}
							}
							// A trailing zero is dropped and the shorter name is probed too, so
							// 6_1_0_0 also checks 6_1_0 and 6_1, in that order. A name with a zero
							// in the middle, such as 6_0_1_0, still reaches 6_0_1 but stops there.
							if (versionToCheck.endsWith("_0")) {
								versionToCheck = versionToCheck.substring(0, versionToCheck.lastIndexOf("_")); 
							} else {
								check = false;
							}
						}
					}
				}
			}
		}

		logger.exiting(CLASSNAME, method);
	}


	private void processDDLFile(InputStream is, String path) throws CoreException {
		String method = "processDDLFile";
		logger.entering(CLASSNAME, method, new Object[]{is, path});
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		// A new connection is opened for each DDL file. This also resets the database type flags
		// and the SQL Server collation.
		Connection conn = null;
		try {
			conn = getConnection();
			// process file line by line 
			String line;
			StringBuffer buffer = new StringBuffer();
			while ((line = reader.readLine()) != null) {
				// ignore if only whitespace or starts with - (comment)
				line = line.trim();
				// Any line starting with "-" is skipped, and so is a line like "-1" inside a
				// statement. A comment at the end of a line is kept and sent with the SQL.
				if (line.length() == 0 || line.startsWith("-"))
					continue;

				// buffer all lines until the line ends with a ;
				if (buffer.length() > 0)
					buffer.append(" ");
				// Lines are joined with one space. The statement ends only when a trimmed line
				// ends with ";".
				buffer.append(line);

				// 	End of SQL statement
				if (line.endsWith(";")) {
					// save SQL and clear buffer
					line = buffer.toString();
					// Drops the trailing ";" because the JDBC driver is given one statement at a
					// time.
					line = line.substring(0, line.length() - 1);
					buffer = new StringBuffer();
					
					PreparedStatement ps = null;
					try {
						line = adjustSQL(line);
						if (line != null) {
							ps = conn.prepareStatement(line.trim());
							ps.execute();
							// using INFO since entering and exiting is FINER
							String msg = "Successfully processed SQL: " + line + "\n from DDL: " + path;
							logger.logp(Level.INFO, CLASSNAME, method, msg);
						}
					} catch (Throwable t) {
						String msg = "Error processing SQL: " + line + "\n from DDL: " + path;
						logger.logp(Level.SEVERE, CLASSNAME, method, msg, t);
					} finally {
						if (ps != null) {
							try {
								ps.close();
							} catch (SQLException e) {
								logger.logp(Level.SEVERE, CLASSNAME, method, "Error closing PreparedStatement", e);
							}
						}
					}

				}
			}
		} catch (IOException e) {
			logger.logp(Level.SEVERE, CLASSNAME, method, "Error using BufferedReader", e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				logger.logp(Level.SEVERE, CLASSNAME, method, "Error closing BufferedReader", e);
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.logp(Level.SEVERE, CLASSNAME, method, "Error closing Connection", e);
				}
			}
		}

		logger.exiting(CLASSNAME, method);
	}


	/**
	 * Check SQL on line to ensure that DDL applies to current DB.
	 * Supported types are: ORACLE, DB2, DERBY, SQL_SERVER
	 * Additionally sets proper column types and collations for MS SQL Server
	 *
	 * @param line line that is read from file
	 * @return SQL adjusted SQL if it should be executed, otherwise null
	 */
	private String adjustSQL(String line) {
		String method = "adjustSQL";
		logger.entering(CLASSNAME, method, line);

		// only valid SQL matching current DB type
		if (!matchesDBType(line)) {
			return null;
		}
		line = clearDBTypes(line);

		// simple replaces should be all uppercase
		if (isOracle) {
			// The whole statement is uppercased, including quoted literals, so that the uppercase
			// replacements below match.
			line = line.toUpperCase();
			line = line.replaceAll("BIGINT", "NUMBER");
			line = line.replaceAll("DOUBLE", "NUMBER");
			// This also turns an existing VARCHAR2 into VARCHAR22.
			line = line.replaceAll("VARCHAR", "VARCHAR2");
		}

		// use unicode character types in SQL Server
		if (isSqlserver) {
			line = line.toUpperCase();
			line = line.replaceAll("TIMESTAMP", "DATETIME");
			line = line.replaceAll("DOUBLE", "FLOAT(53)");
			// The leading space keeps VARCHAR from matching the CHAR rule. It also means a type
			// written right after "(" or at the start of the statement is not converted.
			line = line.replaceAll(" CHAR\\(", " NCHAR(");
			line = line.replaceAll(" VARCHAR\\(", " NVARCHAR(");

			if (sqlServerCollation != null) {
				// insert collation right after each char column size
				int start = line.indexOf("CHAR(");
				int end;
				while (start != -1) {
					// The closing parenthesis is searched for after "CHAR(", so with the collation
					// ABC, "NVARCHAR(64)" becomes "NVARCHAR(64) COLLATE ABC". The next search
					// starts after the inserted text, so the same column is never matched twice.
					end = line.indexOf(")", start + 5) + 1;
					line = line.substring(0, end) + " COLLATE " + sqlServerCollation + line.substring(end);
					start = line.indexOf("CHAR(", end);
				}
			}
		}

		logger.exiting(CLASSNAME, method, line);
		return line;
	}


	private boolean matchesDBType(String line) {
		boolean dbTypesWereSet = false;
		// The tags are plain substring matches anywhere in the statement, so a table or column
		// name containing DB2 or ORACLE also counts as a tag.
		if (line.indexOf("SQL_SERVER") != -1) {
			dbTypesWereSet = true;
			if (isSqlserver)
				return true;
		}
		if (line.indexOf("ORACLE") != -1) {
			dbTypesWereSet = true;
			if (isOracle)
				return true;
		}
		if (line.indexOf("DB2") != -1) {
			dbTypesWereSet = true;
			if (isDb2)
				return true;
		}
		if (line.indexOf("DERBY") != -1) {
			dbTypesWereSet = true;
			if (isDerby)
				return true;
		}

		// if no DB types were set, then ALL DB take line
		// otherwise, we are definitely not going to take this line
		return !dbTypesWereSet;
	}


	private String clearDBTypes(String line){
		// Tags are removed after matching so that the statement can run. As with matching, this
		// also strips the same text from identifiers.
		line = line.replaceAll("SQL_SERVER", "");
		line = line.replaceAll("ORACLE", "");
		line = line.replaceAll("DB2", "");
		line = line.replaceAll("DERBY", "");
		return line;
	}

	private void loadSqlServerCollation(Connection conn) {
		String method = "getSqlServerCollation";
		logger.entering(CLASSNAME, method);
		
		if (isSqlserver) {
	        // The collation of DCM_OBJECT.GUID is reused so that new character columns match
	        // existing ones. If it is not found, columns get the database default.
	        String collationSQL = "select collation_name from sys.columns where object_id = OBJECT_ID('DCM_OBJECT') and name = 'GUID'";
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = conn.prepareStatement(collationSQL);
				rs = ps.executeQuery();
				if (rs.next()) {
					// Only the first row is used. If there is no row, the collation keeps its
					// earlier value, which may be null.
					sqlServerCollation = rs.getString(1);
				}
				if (sqlServerCollation == null) {
					String msg = "Unable to set collation on MS SQL varchar/char columns since it was not found";
					logger.logp(Level.SEVERE, CLASSNAME, method, msg);
				}
			} catch (Throwable t) {
				logger.logp(Level.SEVERE, CLASSNAME, method, "Error getting collation: " + collationSQL, t);
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						logger.logp(Level.SEVERE, CLASSNAME, method, "Error closing ResultSet", e);
					}
				}
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException e) {
						logger.logp(Level.SEVERE, CLASSNAME, method, "Error closing PreparedStatement", e);
					}
				}
			}
		}
		
		logger.exiting(CLASSNAME, method);
	}


	private Connection getConnection() throws CoreException {
		String method = "getConnection";
		logger.entering(CLASSNAME, method);
		Connection conn = null;
		try {
		InitialContext ctx = new InitialContext();
		
		DataSource dataSource = (DataSource)ctx.lookup(JNDI_NAME);
		
		// Connects as the fixed application user with a null password.
		conn = dataSource.getConnection(APP_ID, null);
		conn.setAutoCommit(true);
		DatabaseMetaData dmd = conn.getMetaData();
		String prod = dmd.getDatabaseProductName();
		isOracle = prod.toUpperCase().contains("ORACLE");
		// SQL Server is detected by both words appearing anywhere in the product name, not by an
		// exact name.
		isSqlserver = prod.toUpperCase().contains("SQL") && prod.toUpperCase().contains("SERVER");
		isDerby = prod.toUpperCase().contains("DERBY");
		isDb2 = prod.toUpperCase().contains("DB2");
		
		// This must run after the type flags are set, because it only queries when isSqlserver is
		// true.
		loadSqlServerCollation(conn);
		} catch (Exception e)
		{
			String msg = "Error looking up DB Connection";
			logger.logp(Level.SEVERE, "ETPMCommonFeatureInstallHandler", "completeConfigure", msg, e);
			// Any lookup or connection failure stops completeConfigure. Later steps need the type
			// flags set here.
			throw new CoreException(new Status( Status.ERROR , "ETPM Common Feature completeConfigure" , 0 , msg , e));
		}
		
		logger.exiting(CLASSNAME, method, conn);
		return conn;
	}
	
	
	/**
	 * To be called at completeConfigure.  Reorganizes DB2 tables that are in reorg pending state.
	 */
	private void reorgDB2Tables() {
		String method = "reorgDB2Tables";
		logger.entering(CLASSNAME, method);
		// isDb2 is set only when processDDL opened a connection. This step therefore relies on
		// running after processDDL.
		if (!isDb2) {
			logger.logp(Level.INFO, "ETPMCommonFeatureInstallHandler", "reorgDB2Tables", "DB type is not DB2.  Nothing to do.");
			logger.exiting(CLASSNAME, method);
			return;
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();
			// Only tables that DB2 reports as reorg pending are reorganized, for example those
			// left by ALTER TABLE statements in the DDL.
			String sql = "select TABSCHEMA, TABNAME from SYSIBMADM.ADMINTABINFO where REORG_PENDING = 'Y' ";
			stmt = conn.prepareStatement(sql);
			logger.logp(Level.INFO, CLASSNAME, method, "ETPMCommonFeatureInstallHandler reorgDB2Tables : sql is : " + sql);
			ResultSet rs = stmt.executeQuery();
			
			String table = null;
			String schema = null;
			String updatesql = null;
			PreparedStatement updatestmt = null;
			logger.logp(Level.INFO, CLASSNAME, method, "ETPMCommonFeatureInstallHandler reorgDB2Tables : preparing to loop through results of query.");
			while (rs.next()) {
				try {
					schema = rs.getString(1);
					table = rs.getString(2);
					// Schema and table names are inserted into the command unquoted, so names with
					// mixed case or special characters may not resolve.
					updatesql = "Call Sysproc.admin_cmd (\'reorg Table " + schema + "." + table + "\')";
					updatestmt = conn.prepareStatement(updatesql);
					logger.logp(Level.INFO, "ETPMCommonFeatureInstallHandler", "reorgDB2Tables",
							"Issuing command : " + updatesql);
					updatestmt.execute();
				} catch (Throwable t) {
					String msg = "Error processing SQL: " + updatesql;
					logger.logp(Level.SEVERE, CLASSNAME, method, msg, t);
					// log the whole chain of causes
					Throwable exception = t;
					// SQLExceptions chain through getNextException and other throwables through
					// getCause, so every linked error is logged. The first error is logged twice.
					while (exception != null) {
						logger.logp(Level.SEVERE, CLASSNAME, method, msg, exception);
						if (exception instanceof SQLException) {
							exception = ((SQLException)exception).getNextException();
						} else {
							exception = exception.getCause();
						}
					}
				} finally {
					if (updatestmt != null) {
						try {
							updatestmt.close();
						} catch (SQLException e) {
							logger.logp(Level.SEVERE, CLASSNAME, method, "Error closing PreparedStatement", e);
						}
					}
				}
			}
			logger.logp(Level.INFO, CLASSNAME, method, "ETPMCommonFeatureInstallHandler reorgDB2Tables : done looping through results of query.");
		} catch (Exception e) {
			logger.logp(Level.SEVERE, CLASSNAME, method, "Error :", e);
		}
		finally {
			// Closing the query statement closes its result set too.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					logger.logp(Level.SEVERE, CLASSNAME, method, "Error closing PreparedStatement", e);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (SQLException e) {
					logger.logp(Level.SEVERE, CLASSNAME, method, "Error closing Connection", e);
				}
			}
		}
		logger.exiting(CLASSNAME, method);
	}
	
	/**
	 * Find foreign key constraint with given table and column reference and change to new table and column.
	 * @param srcTable
	 * @param column
	 * @param oldTableRef
	 * @param newTableRef
	 * @param newTableRefColumn
	 */
	private void changeFKReference(String srcTable, String column, String oldTableRef, String newTableRef, String newTableRefColumn) {
		String method = "changeFKReference";
		logger.entering(CLASSNAME, method);
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();
			DatabaseMetaData dmd = conn.getMetaData();
			
			// Only the first foreign key from srcTable to oldTableRef is changed. If none exists,
			// for example when this already ran, nothing happens, so repeating it has no effect.
			ResultSet rsmd = dmd.getCrossReference(null, null, oldTableRef, null, null, srcTable);
			if (rsmd.next()) {
				// Column 8 is FKCOLUMN_NAME and column 12 is FK_NAME in the getCrossReference
				// result.
				String foreignColumn = rsmd.getString(8);
				String foreignName = rsmd.getString(12);
			
				try {
					// The old constraint is dropped first. If the ADD that follows fails, the
					// column is left with no foreign key.
					String sql = "ALTER TABLE " + srcTable + " DROP CONSTRAINT " + foreignName;
					stmt = conn.prepareStatement(sql);
					logger.logp(Level.INFO, CLASSNAME, method, "Issuing sql statement : " + sql);
					stmt.execute();
					stmt.close();
					
					sql = "ALTER TABLE " + srcTable + " ADD FOREIGN KEY(" + foreignColumn + ") REFERENCES " + newTableRef + "(" + newTableRefColumn + ")";
					stmt = conn.prepareStatement(sql);
					logger.logp(Level.INFO, CLASSNAME, method, "Issuing sql statement : " + sql);
					stmt.execute();
				} catch (Throwable t) {
					logger.logp(Level.SEVERE, CLASSNAME, method, "Error :", t);
				}
			}
			rsmd.close();
		} catch (Exception e) {
			logger.logp(Level.SEVERE, CLASSNAME, method, "Error :", e);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					logger.logp(Level.SEVERE, CLASSNAME, method, "Error closing PreparedStatement", e);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (SQLException e) {
					logger.logp(Level.SEVERE, CLASSNAME, method, "Error closing Connection", e);
				}
			}
		}
		logger.exiting(CLASSNAME, method);
	}
	
	
	
}
