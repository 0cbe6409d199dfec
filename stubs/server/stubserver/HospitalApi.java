/*
 * Part of the medical server stand-in (see MedicalServer): areas, hospitals, doctors and doctor signings.
 */
package stubserver;

class HospitalApi {
    HospitalApi(MedicalServer server) {
    }
}
