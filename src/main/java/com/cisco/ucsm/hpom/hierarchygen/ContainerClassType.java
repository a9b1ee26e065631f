/*
 * Package-private set of container kinds, each tied to the element name written into the generated
 * document when a container node is created.
 */
package com.cisco.ucsm.hpom.hierarchygen;

/**
 * Enum to hold the start hierarchy points of UCS
 *
 */
enum ContainerClassType
{
	CHASSIS("ChassisContainer"),
	FAN("FanContainer"),
	PSU("PSUContainer"),
	FI("FIContainer"),
	IOMODULE("IOModuleContainer"),
	INVENTORY("InventoryContainer"),
	INTERFACECARD("InterfaceCardContainer"),
	PROCESSOR("ProcessorContainer"),
	MEMORY("MemoryContainer"),
	BLADESERVER("BladeServerContainer"),
	RACKMOUNT("RackMountContainer"),
	RACKSERVER("RackServerContainer"),
	SERVICEPROFILES("ServiceProfileContainer"),
	SUBORGANIZATIONS("SubOrgContainer"),
	POOLS("PoolContainer"),
	SERVERPOOLS("ServerPoolContainer"),
	UUIDSUFFIXPOOLS("UUIDSuffixPoolContainer"),
	MACPOOLS("MACPoolContainer"),
	WWNNPOOLS("WWNNPoolContainer"),
	WWPNPOOLS("WWPNPoolContainer"),
	LOGICALHIERARCHY("LogicalHierarchy");
	
	private String name;

	private ContainerClassType(String name) {
		this.name = name;
	}

	/**
	 * ContainerFactory uses this text as the element tag, while the dn suffix comes from the
	 * constant's own name. So FAN under parent "sys" gives a FanContainer element with dn
	 * "sys/FAN".
	 */
	public String getName() {
		return name;
	}			

}
