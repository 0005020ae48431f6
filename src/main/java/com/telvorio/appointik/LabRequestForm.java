package com.telvorio.appointik;

import com.telvorio.appointik.models.Appointment;

/**
 * Printable lab request form: the ReferralLetter page carrying the appointment's lab request.
 */
public class LabRequestForm extends ReferralLetter {

    @Override
    protected String letterTitle() {
        return "Lab Request Form";
    }

    @Override
    protected String letterBody(Appointment appointment) {
        return appointment.getLabRequest();
    }
}
