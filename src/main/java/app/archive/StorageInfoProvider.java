/*
 * Reads /proc/mounts line by line and returns the second field of each line that looks like a
 * vold-managed volume, which in that file's layout is the mount point. Each value is returned
 * once, in file order. If the file can't be opened or read, the error is printed and whatever was
 * gathered so far is returned, possibly an empty list.
 */
package app.archive;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public abstract class StorageInfoProvider {
	public static List<String> listVolumes() {
		BufferedReader bufferedReader = null;
		Set<String> devicePaths = new HashSet<>();
		List<String> results = new ArrayList<>();
		try {
			bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Only lines mentioning vfat or /mnt are split. Such a line with fewer than four
                // space-separated fields makes nextToken throw NoSuchElementException, which is
                // not caught here.
                if (line.contains("vfat") || line.contains("/mnt")) {
                	StringTokenizer tokens = new StringTokenizer(line, " ");
                	tokens.nextToken();
                    String deviceId = tokens.nextToken();
                    // Avoid listing same device as separate storage volume.
                    if (devicePaths.contains(deviceId)) {
                        continue;
                    }
                    // This skips the file system type field.
                    tokens.nextToken();
                    // Flags (meaning depends on file system, main ones are often:
                    // ro, rw, relatime, noatime, nosuid, nodev, noexec, noexec, noauto)
                    Arrays.asList(tokens.nextToken().split(","));
                    // A line must name a vold block device and none of the excluded markers. Only
                    // then is its mount point recorded, both for the result and for the duplicate
                    // check above.
                    if (line.contains("/dev/block/vold")
                    		&& !line.contains("/mnt/secure")
                    		&& !line.contains("/mnt/asec")
                    		&& !line.contains("/mnt/obb")
                    		&& !line.contains("/dev/mapper")
                    		&& !line.contains("tmpfs")) {
                    	devicePaths.add(deviceId);
                    	results.add(deviceId);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                	bufferedReader.close();
                }
            } catch (IOException e) {}
        }
		
		return results;
	}
}
