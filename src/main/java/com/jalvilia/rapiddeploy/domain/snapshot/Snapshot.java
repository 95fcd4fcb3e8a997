package com.jalvilia.rapiddeploy.domain.snapshot;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

/**
 * A configuration snapshot of an environment with its collected data.
 */
@Entity
@Table(name = "SNAPSHOT")
public class Snapshot implements Serializable, ISnapshot {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "snapshot_sequence")
	@SequenceGenerator(name = "snapshot_sequence", sequenceName = "snapshot_sequence", allocationSize = 1)
	private Integer id;

	@ManyToOne
	@JoinColumn(name = "ENVIRONMENT_ID")
	private Environment environment;

	private String filePath;

	@Temporal(TemporalType.TIMESTAMP)
	private Date collectionDate;

	@Lob
	private String snapshotData;

	public Integer getId() {
		return id;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Date getCollectionDate() {
		return collectionDate;
	}

	public void setCollectionDate(Date collectionDate) {
		this.collectionDate = collectionDate;
	}

	public String getSnapshotData() {
		return snapshotData;
	}

	public void setSnapshotData(String snapshotData) {
		this.snapshotData = snapshotData;
	}
}
