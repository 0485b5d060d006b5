package com.ibm.jakarta.connector2.cics;

import jakarta.resource.cci.ResourceAdapterMetaData;
import jakarta.resource.spi.Connector;

import java.util.Arrays;

/**
 * What the connection factory reports about the adapter. The name, description, interaction specs
 * and local transaction support are set by the factory; the vendor and version are those on the
 * adapter's @Connector annotation.
 */
public class CICSResourceAdapterMetaData implements ResourceAdapterMetaData {

	static final Connector CONNECTOR = ECIResourceAdapter.class.getAnnotation(Connector.class);

	private String adapterName = "";
	private String shortDescription = "";
	private String[] interactionSpecs = new String[0];
	private boolean localTxnSupp = true;

	void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}

	void setAdapterShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	void setInteractionSpecsSupported(String[] interactionSpecs) {
		this.interactionSpecs = interactionSpecs.clone();
	}

	void setLocalTxnSupp(boolean localTxnSupp) {
		this.localTxnSupp = localTxnSupp;
	}

	public String getAdapterName() {
		return adapterName;
	}

	public String getAdapterShortDescription() {
		return shortDescription;
	}

	public String getAdapterVendorName() {
		return CONNECTOR.vendorName();
	}

	public String getAdapterVersion() {
		return CONNECTOR.version();
	}

	public String[] getInteractionSpecsSupported() {
		return interactionSpecs.clone();
	}

	public String getSpecVersion() {
		return "2.1";
	}

	public boolean supportsExecuteWithInputAndOutputRecord() {
		return true;
	}

	/** Execute needs an output record to take the reply. */
	public boolean supportsExecuteWithInputRecordOnly() {
		return false;
	}

	public boolean supportsLocalTransactionDemarcation() {
		return localTxnSupp;
	}

	@Override
	public String toString() {
		return "[AdapterName=" + adapterName + " Vendor=" + getAdapterVendorName() + " Version=" + getAdapterVersion()
			+ " SpecVersion=" + getSpecVersion() + " InteractionSpecs=" + Arrays.toString(interactionSpecs)
			+ " LocalTransactions=" + localTxnSupp + "]";
	}
}
