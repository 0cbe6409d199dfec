/*
 * Part of the medical server stand-in (see MedicalServer): users and their login, registration,
 * verification codes and passwords, and each user's own patient archive. Kept in memory.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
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
    /** The verification code last sent to each mobile (the SMS stand-in prints it); used up once it matches. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** The archive with that ID card, or null. */
    Patient byIdCard(String idCard) {
        for (Patient patient : patients.values()) {
            if (patient.idCard != null && patient.idCard.equals(idCard)) {
                return patient;
            }
        }
        return null;
    }

    AccountApi(MedicalServer server) {
        server.route(MedicalServer.APP + "login", form -> {
            User user = usersByMobile.get(String.valueOf(form.get("mobile")));
            if (user == null || !user.password.equals(form.get("password"))) {
                return MedicalServer.fail("用户名或密码错误");
            }
            JsonObject data = new JsonObject();
            JsonObject userJson = new JsonObject();
            userJson.addProperty("id", user.id);
            userJson.addProperty("userKind", user.userKind);
            userJson.addProperty("mobile", user.mobile);
            data.add("user", userJson);
            if (user.patient == null) {
                data.addProperty("patient", "");
            } else {
                JsonObject patient = new JsonObject();
                patient.addProperty("realname", user.patient.realname);
                patient.addProperty("id", user.patient.id);
                patient.addProperty("idCard", user.patient.idCard);
                patient.addProperty("height", user.patient.height);
                data.add("patient", patient);
            }
            // the IM signature, new for each login
            data.addProperty("usersig", UUID.randomUUID().toString());
            return MedicalServer.ok(data);
        });
        server.route(MedicalServer.APP + "register/verify_code", form -> {
            if (usersByMobile.containsKey(String.valueOf(form.get("mobile")))) {
                return MedicalServer.fail("该手机号已注册");
            }
            return sendCode(form.get("mobile"));
        });
        server.route(MedicalServer.APP + "register", form -> {
            String mobile = String.valueOf(form.get("mobile"));
            if (usersByMobile.containsKey(mobile)) {
                return MedicalServer.fail("该手机号已注册");
            }
            if (!codes.remove(mobile, String.valueOf(form.get("code")))) {
                return MedicalServer.fail("验证码错误");
            }
            User user = new User();
            user.id = String.valueOf(ids.incrementAndGet());
            user.mobile = mobile;
            user.password = form.get("password");
            usersByMobile.put(mobile, user);
            JsonObject data = new JsonObject();
            data.addProperty("id", user.id);
            data.addProperty("mobile", mobile);
            return MedicalServer.ok(data);
        });
        server.route(MedicalServer.APP + "dean/patient/archives/Set", form -> {
            User user = null;
            for (User each : usersByMobile.values()) {
                if (each.id.equals(form.get("userId"))) {
                    user = each;
                }
            }
            if (user == null) {
                return MedicalServer.fail("用户不存在");
            }
            if (user.patient == null) {
                user.patient = new Patient();
                user.patient.id = ids.incrementAndGet();
            }
            user.patient.idCard = form.get("idCard");
            user.patient.realname = form.getOrDefault("realname", "");
            user.patient.medicalInsuranceNum = form.getOrDefault("medicalInsuranceNum", "");
            patients.put(user.patient.id, user.patient);
            JsonObject data = new JsonObject();
            data.addProperty("idCard", user.patient.idCard);
            return MedicalServer.ok(data);
        });
        server.route(MedicalServer.APP + "resetByMobile/verify_code", form -> {
            if (!usersByMobile.containsKey(String.valueOf(form.get("mobile")))) {
                return MedicalServer.fail("该手机号未注册");
            }
            return sendCode(form.get("mobile"));
        });
        server.route(MedicalServer.APP + "resetByMobile", form -> {
            User user = usersByMobile.get(String.valueOf(form.get("mobile")));
            if (user == null) {
                return MedicalServer.fail("该手机号未注册");
            }
            if (!codes.remove(user.mobile, String.valueOf(form.get("code")))) {
                return MedicalServer.fail("验证码错误");
            }
            user.password = form.get("password");
            return MedicalServer.ok(null);
        });
        server.route(MedicalServer.APP + "changePasswordByMobile", form -> {
            User user = usersByMobile.get(String.valueOf(form.get("mobile")));
            if (user == null || !user.password.equals(form.get("oldPassword"))) {
                return MedicalServer.fail("原密码错误");
            }
            user.password = form.get("newPassword");
            return MedicalServer.ok(null);
        });
    }

    /** Makes a new code for the mobile and "sends" it: the console stands in for the SMS gateway. */
    private JsonObject sendCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": 验证码 " + code);
        return MedicalServer.ok(null);
    }
}
