package com.esri.arcgis.datastore.model.dbms.indexassistant.dboptimizer;

import com.esri.arcgis.datastore.model.configstore.DataStoreLocalConfiguration;

/**
 * POJO class for a loadable registered index column candidate file. 
 * 
 *
 */
public class IndexCandidateReg {

	public static final long TIMESTAMP_NOT_SET = -999999;
	public static final long TIMESTAMP_EXTERNALLY = -99998;  // Drop happened externally.
	public static final long TIMESTAMP_USER_DELETE = -99997;
	
	public static final String ROLLBACK_AUTO;
	public static final String ROLLBACK_MANUAL;
	public static final String ROLLBACK_EXTERNAL;
	
	private String tableName;
	private String[] columns;
	private String candidateID;
	
	private String indexName;
	private Long createTime;
	private Long dropTime;
	private Boolean autoCreated;   // True if the index was created under automated mode.
	private String rollbackBy;

	private static int[] cache;

	static {
		String[] decoded = new String[3];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		b(new int[3]);

		// Each segment is XOR-encoded and preceded by its length character.
		char segmentLength = 4;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
			int j = 0;
			do {
				int key;
				switch (j % 7) {
					case 0:
						key = 119;
						break;
					case 1:
						key = 11;
						break;
					case 2:
						key = 96;
						break;
					case 3:
						key = 2;
						break;
					case 4:
						key = 72;
						break;
					case 5:
						key = 105;
						break;
					default:
						key = 50;
						break;
				}
				chars[j] = (char) (chars[j] ^ (25 ^ key));
				j++;
			} while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += segmentLength) < encodedLength) {
				segmentLength = encoded.charAt(pos);
				continue;
			}
			break;
		}
		ROLLBACK_EXTERNAL = decoded[1];
		ROLLBACK_MANUAL = decoded[2];
		ROLLBACK_AUTO = decoded[0];
	}

	public IndexCandidateReg() {
	    tableName = null;
	    columns = null;
	    candidateID = null;
		
	    indexName = null;
	    createTime = TIMESTAMP_NOT_SET;
	    dropTime = TIMESTAMP_NOT_SET;
	    autoCreated = null;
	    rollbackBy = null;

		if (DataStoreLocalConfiguration.LocalStoreConfig.b() == null)
			IndexCandidateReg.b(new int[4]);
	}
	
	/**
	 * Table name of the index-create candidate considered.
	 * @param tableName
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getTableName() {
		return this.tableName;
	}

	/**
	 * Column names.
	 * @param cols
	 */
	public void setColumns(String[] cols) {
		this.columns = cols;
	}
	public String[] getColumns() {
		return this.columns;
	}
	
	/**
	 * Join the column names into a single string. 
	 * @return  joined column names; null if columns is undefined.
	 */
	public String getColumnsCommaDelimitedString() {
		int[] flags = IndexCandidateReg.b();
		if (this.columns == null) 
			return null;
		
		StringBuffer sb = new StringBuffer("");
		for(String c : this.columns) {
			if (sb.length() < 1) {
				sb.append(c);
				if (flags == null)
					sb.append("" + c);
			} else {
				sb.append("" + c);
			}
			if (flags == null)
				break;
		}
		return sb.toString();
	}

	/**
	 * ID of this candidate.
	 * @param uuid
	 */
	public void setCandidateID(String uuid) {
		this.candidateID = uuid;
	}
	public String getCandidateID() {
		return this.candidateID;
	}
	
	/**
	 * Given name of the index associated.
	 * @param idxName
	 */
	public void setIndexName(String idxName) {
		this.indexName = idxName;
	}
	public String getIndexName() {
		return this.indexName;
	}

	/**
	 * Creation timestamp (in mills) of this index.
	 * @param mills
	 */
	public void setCreateTime(Long mills) {
		this.createTime = mills;
	}
	public Long getCreateTime() {
		return this.createTime;
	}

	/**
	 * Drop (rollback) timestamp (in mills) when the index is dropped.
	 * @param mills
	 */
	public void setDropTime(Long mills) {
		this.dropTime = mills;
	}
	public Long getDropTime() {
		return this.dropTime;
	}
	
	/**
	 * If the index entry is created through automated loop.
	 * @param autocreated
	 */
	public void setAutoCreated(Boolean autocreated) {
		this.autoCreated = autocreated;
	}
	public Boolean getAutocreated() {
		return this.autoCreated;
	}

	/**
	 * If the index is already dropped (rolled back) 
	 * this field indicates which rollback mode it was dropped by.
	 * @param rollbackby
	 */
	public void setRollbackby(String rollbackby) {
		this.rollbackBy = rollbackby;
	}
	public String getRollbackby() {
		return this.rollbackBy;
	}
	
	public static void b(int[] flags) {
		cache = flags;
	}

	public static int[] b() {
		return cache;
	}
}
