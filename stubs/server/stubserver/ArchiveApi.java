/*
 * Part of the medical server stand-in (see MedicalServer): patient archives (dean/patient/archives/Get and Update), family members, and the app's latest version with its file.
 */
package stubserver;

class ArchiveApi {
    ArchiveApi(MedicalServer server) {
    }
}
