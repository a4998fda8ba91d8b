/*
 * Collects three hardware identifiers of the running machine into a map, with any missing value
 * turned into an empty string.
 */
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oshi.SystemInfo;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

public class SerialNumberUtil {

	/**
	 * Reads this machine's ids through OSHI: the keys cpuId, diskId (the first
	 * disk's serial, "" with no disk) and mainboardId. No value is null.
	 */
	public static Map<String, String> getAllSn() {
		HardwareAbstractionLayer hardware = new SystemInfo().getHardware();
		List<HWDiskStore> disks = hardware.getDiskStores();
		Map<String, String> sn = new HashMap<>();
		sn.put("cpuId", Objects.toString(hardware.getProcessor().getProcessorIdentifier().getProcessorID(), ""));
		// Only the first disk in OSHI's list is read, and the isEmpty check keeps get(0) from
		// throwing on a machine with no disk.
		sn.put("diskId", disks.isEmpty() ? "" : Objects.toString(disks.get(0).getSerial(), ""));
		sn.put("mainboardId", Objects.toString(hardware.getComputerSystem().getBaseboard().getSerialNumber(), ""));
		return sn;
	}
}
