/*
 * Part of the medical server stand-in (see MedicalServer): the elder's watch service.
 */
package stubserver;

class WatchApi {
    WatchApi(MedicalServer server) {
    }
}
