/*
 * Part of the medical server stand-in (see MedicalServer): instrument bindings (patientSN/*), per ID card.
 */
package stubserver;

class InstrumentApi {
    InstrumentApi(MedicalServer server) {
    }
}
