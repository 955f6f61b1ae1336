/*
 * Holds the attributes of one engine exactly as given, all as strings, and hands each back
 * unchanged through its own getter. Nothing is parsed, checked or changed after construction.
 * toString builds a short label from three of the fields only.
 */
package org.syvaza.r.common;

/**
 * An engine listed by the portal, with the attributes of its <engine> element.
 */
public class Engine {
	/**
	 * Every field is set once by the constructor and none has a setter, so an Engine never changes
	 * after it is built; a null argument stays null, and its getter answers null.
	 */
	private String instanceId;
	private String instanceLabel;
	private String restfulUrl;
	private String login;
	private String password;
	private String name;
	private String vmuid;
	private String rVersion;
	private String javaVersion;
	private String osName;
	private String osVersion;
	private String osArch;
	private String memoryMin;
	private String memoryMax;
	private String volumeId;
	private String instanceType;
	private String availabilityZone;
	private String imageId;
	private String shareWith;
	private String anonymousShareWith;
	private String poolName;
	private String poolPassword;

	/**
	 * Takes 22 strings by position, in the same order as the fields. Because every parameter has
	 * the same type, two swapped arguments still compile and land in each other's fields. Memory
	 * sizes are kept as text, not numbers.
	 */
	public Engine(String instanceId, String instanceLabel, String restfulUrl, String login, String password, String name, String vmuid, String rVersion, String javaVersion, String osName, String osVersion, String osArch, String memoryMin, String memoryMax, String volumeId, String instanceType, String availabilityZone, String imageId, String shareWith, String anonymousShareWith, String poolName, String poolPassword) {
		this.instanceId=instanceId;
		this.instanceLabel=instanceLabel;
		this.restfulUrl=restfulUrl;
		this.login=login;
		this.password=password;
		this.name=name;
		this.vmuid=vmuid;
		this.rVersion=rVersion;
		this.javaVersion=javaVersion;
		this.osName=osName;
		this.osVersion=osVersion;
		this.osArch=osArch;
		this.memoryMin=memoryMin;
		this.memoryMax=memoryMax;
		this.volumeId=volumeId;
		this.instanceType=instanceType;
		this.availabilityZone=availabilityZone;
		this.imageId=imageId;
		this.shareWith=shareWith;
		this.anonymousShareWith=anonymousShareWith;
		this.poolName=poolName;
		this.poolPassword=poolPassword;
	}

	public String getInstanceId() {return instanceId;}
	public String getInstanceLabel() {return instanceLabel;}
	public String getRestfulUrl() {return restfulUrl;}
	public String getLogin() {return login;}
	public String getPassword() {return password;}
	public String getName() {return name;}
	public String getVmuid() {return vmuid;}
	public String getRVersion() {return rVersion;}
	public String getJavaVersion() {return javaVersion;}
	public String getOsName() {return osName;}
	public String getOsVersion() {return osVersion;}
	public String getOsArch() {return osArch;}
	public String getMemoryMin() {return memoryMin;}
	public String getMemoryMax() {return memoryMax;}
	public String getVolumeId() {return volumeId;}
	public String getInstanceType() {return instanceType;}
	public String getAvailabilityZone() {return availabilityZone;}
	public String getImageId() {return imageId;}
	public String getShareWith() {return shareWith;}
	public String getAnonymousShareWith() {return anonymousShareWith;}
	public String getPoolName() {return poolName;}
	public String getPoolPassword() {return poolPassword;}

	/**
	 * With name "local", instance id "i-0001" and URL "http://h/rvirtual/cmd" this gives
	 * "Engine local (i-0001) at http://h/rvirtual/cmd".
	 */
	public String toString() {
		// Concatenation prints a null field as "null", so an engine named local with no instance
		// id gives "Engine local (null) at " followed by its URL.
		return "Engine "+name+" ("+instanceId+") at "+restfulUrl;
	}
}
