/*
 * Part of the medical server stand-in (see MedicalServer): users and their login, registration,
 * verification codes and passwords, and each user's own patient archive. Kept in memory.
 */
package stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AccountApi {
    /** A user account; password is the digest as the app sends it. patient is null until an archive is set. */
    public static class User {
        public String id;
        public String mobile;
        public String password;
        public String userKind = "1";
        public Patient patient;
    }

    /** A patient archive: the user's own, or a family member's. */
    public static class Patient {
        public long id;
        public String idCard;
        public String realname = "";
        public String height = "";
        public String gender = "";
        public String medicalInsuranceNum = "";
        public String relation = "";
        public String userImage = "";
    }

    public final Map<String, User> usersByMobile = new ConcurrentHashMap<>();
    /** Every archive by its id, own and family members' alike. */
    public final Map<Long, Patient> patients = new ConcurrentHashMap<>();
    final AtomicLong ids = new AtomicLong(1000);

    AccountApi(MedicalServer server) {
    }
}
