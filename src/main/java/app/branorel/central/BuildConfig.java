package app.branorel.central;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.branorel.central";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String EVS_API_BASE_URL = "https://vendor.example/api/v1/";
    public static final String EVS_APP_UPDATE_SIGNING_KEY_ID = "vps-app-update-signing-v1";
    public static final String EVS_APP_UPDATE_SIGNING_PUBLIC_KEY_PEM_BASE64 = "LS0tLS1CRUdJTiBQVUJMSUMgS0VZLS0tLS0KTUZrd0V3WUhLb1pJemowQ0FRWUlLb1pJemowREFRY0RRZ0FFVGhTcW8zYVhGSnBCQ1dvR3dsVmxuK0N5Q1RYZgpCOUJ3dlNlcDFCQ1k2OFZuMk9SdksrRlhpR2VDM0tHSUkvcU0ybndXQW1oTnU5aVdwQWhONU1TbGFBPT0KLS0tLS1FTkQgUFVCTElDIEtFWS0tLS0tCg==";
    public static final String EVS_DEVICE_ENROLLMENT_SECRET = "";
    public static final String EVS_LICENSE_SIGNING_KEY_ID = "vps-license-signing-v1";
    public static final String EVS_LICENSE_SIGNING_PUBLIC_KEY_PEM_BASE64 = "LS0tLS1CRUdJUnCXHQHGCSInY3XNCP0kWJ9NOQWun2H0NAgCm0xDbuukW4QPOSvTf5kHwiqvDLKGW9XNN8JKPXarLQekb2yjR1CoDSI4T1czjGD3cblGWChpMndbQLEznAZfn5WRQ1yPBBqyN8KTEBKjC5PBUDqitPSjmF13QUoIXzZSQSMMWEbqpT1GfSX2W85rbDD3DK0IZY1eEP9YZdGaSOURQBnGLScDUE9rSN4cVb==";
    public static final String EVS_PACKAGE_SIGNING_KEY_ID = "vps-package-signing-v1";
    public static final String EVS_PACKAGE_SIGNING_PUBLIC_KEY_PEM_BASE64 = "LS0tLS1CRUdJTiBQVUJMSUMgS0VZLS0tLS0KTUZrd0V3WUhLb1pJemowQ0FRWUlLb1pJemowREFRY0RRZ0FFZFJUQkRXemcvUEtzTVZJSTBOUERXN2M1TllYbgpmZzhvb0xmcUgvbmlPQkN6UE1CaCtXV2NqaUMrZ1N3aFY5NDBOMnJVZXMrRzZIYXMxRGl2dUh5V1ZnPT0KLS0tLS1FTkQgUFVCTElDIEtFWS0tLS0tCg==";
    public static final String EVS_WEB_BASE_URL = "https://vendor.example/";
    public static final boolean EVS_WEB_SKIN_DEV_OVERRIDE = false;
    public static final boolean EVS_WEB_SKIN_REMOTE_DEBUG = false;
    public static final int VERSION_CODE = 32;
    public static final String VERSION_NAME = "0.3.2";
    public static final String[] EVS_WEB_SKIN_IDS = {};
    public static final String[] EVS_WEB_SKIN_NAMES = {};
}
