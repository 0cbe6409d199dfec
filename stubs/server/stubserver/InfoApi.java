/*
 * Part of the medical server stand-in (see MedicalServer): health articles and their images.
 */
package stubserver;

class InfoApi {
    InfoApi(MedicalServer server) {
    }
}
