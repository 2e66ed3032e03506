package unnamed;

public final class LicenseChecker {

    public static String getDeviceId() {
        String deviceId = DeviceSupport.getImei();
        if (deviceId == null) {
            deviceId = ReceiverFactory.getInstance().getDeviceName();
        }
        return deviceId;
    }

    /**
     * Checks the license code against an MD5 hash of the device id
     * and the given text.
     */
    public static boolean checkLicense(
            String categoriesCsv, String md5Hex) {

        String ida = getDeviceId();
        if (ida == null) ida = "000001234567890";

        boolean validLicense = false;
        MD5 md5 = new MD5(ida);
        md5.updateString(categoriesCsv);
        md5.updateString("LICENSE_SALT_PLACEHOLDER");
        if (md5.hexDigest().equalsIgnoreCase(md5Hex)) {
            validLicense = true;
        }
        return validLicense;
    }
}
