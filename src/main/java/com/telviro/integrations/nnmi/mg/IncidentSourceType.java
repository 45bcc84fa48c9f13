package com.telviro.integrations.nnmi.mg;

/**
 * NNMi incident source object types and their service names.
 */
public enum IncidentSourceType {
	/**
	 * Each constant overrides both methods. The service name is the simple class name, e.g.
	 * IPSUBNET gives "com.hp.ov.nms.model.layer3.IPSubnet" and "IPSubnet".
	 */
	NODE {
		public String getIncidentSourceType() {
			return "com.hp.ov.nms.model.core.Node";
		}
		public String getService() {
			return "Node";
		}
	}, 
	INCIDENT {
		public String getIncidentSourceType() {
			return "com.hp.ov.nms.model.core.Incident";
		}
		public String getService() {
			return "Incident";
		}
	},
	INTERFACE {
		public String getIncidentSourceType() {
			return "com.hp.ov.nms.model.core.Interface";
		}
		public String getService() {
			return "Interface";
		}
	},
	L2CONNECTION {
		public String getIncidentSourceType() {
			return "com.hp.ov.nms.model.layer3.L2Connection";
		}
		public String getService() {
			return "L2Connection";
		}
	},
	IPSUBNET {
		public String getIncidentSourceType() {
			return "com.hp.ov.nms.model.layer3.IPSubnet";
		}
		public String getService() {
			return "IPSubnet";
		}
	},
	IPADDRESS {
		public String getIncidentSourceType() {
			return "com.hp.ov.nms.model.layer3.IPAddress";
		}
		public String getService() {
			return "IPAddress";
		}
	},
	CONFIGURATIONITEM {
		public String getIncidentSourceType() {
			return "com.hp.ov.nms.model.core.ConfigurationItem";
		}
		public String getService() {
			return "ConfigurationItem";
		}
	};
	
	/**
	 * Input - Nothing
	 * Expected output - hp class name
	 * @throws UnsupportedOperationException
	 */
	public String getIncidentSourceType() throws UnsupportedOperationException {
		// Reached only by a constant that does not override this method; every constant
		// overrides it.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Input - Nothing
	 * Expected output - Telviro Service Name Needed to map NNMI Object to Logical Name
	 * @throws UnsupportedOperationException
	 */
	public String getService() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
}
