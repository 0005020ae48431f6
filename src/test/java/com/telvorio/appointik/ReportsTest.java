/*
 * Tests the Reports screen and the four report screens it opens, using a fixture written by
 * clinic(): two doctors, nine appointments from 9 to 13 June 2025 at edge times such as 00:00 and
 * 23:59, and four patients. Each test signs in a fresh profile, picks dates with pick() and opens
 * a report with open(). It then compares the texts joined by shown() with expected tables and taps
 * Print, Share or CSV to check the bytes the shadows captured. Times are built with the default
 * Calendar and formatted with the patterns the screens show, so the expected "dd MMM yy" and
 * "hh:mm a" strings follow from the fixture.
 */
package com.telvorio.appointik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.telvorio.appointik.models.Appointment;
import com.telvorio.appointik.models.Doctor;
import com.telvorio.appointik.models.Patient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Reports, opened from the Reports screen on two doctors' appointments and patients over 9-13 June
 * 2025: each report's rows, sums and day boundaries, Print, Share as PDF and the CSV shares.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportsTest {

    /**
     * These names are written into both the doctor records and the appointments, and are expected
     * back in the spinner, the report rows and the CSVs.
     */
    private static final String ANAND = "Dr Anand Rao";
    private static final String BELA = "Dr Bela Shah";

    @Before
    public void device() throws Exception {
        // Runs before every test because most of them tap Share or CSV; the receipt tests call the
        // same helper just before their first share.
        Documents.shareTarget();
    }

    @Test
    public void mainMenuOpensReportsWithDatePickersAndDoctors() throws Exception {
        clinic("menu.reports@clinic.example");
        MainActivity main = Clinic.start(MainActivity.class, new Intent(app(), MainActivity.class));
        // Clears the activities started so far, so that getNextStartedActivity() then returns the
        // one launched by the Reports menu item and not an earlier start.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.action_reports);
        Reports reports = Clinic.start(Reports.class, shadowOf(main).getNextStartedActivity());

        Spinner doctors = reports.findViewById(R.id.doctor_spinner);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < doctors.getCount(); i++) {
            names.add(doctors.getItemAtPosition(i));
        }
        // clinic() writes Bela before Anand, yet the spinner is expected to list Anand first,
        // after the "Select Doctor" prompt at position 0.
        assertEquals(Arrays.asList("Select Doctor", ANAND, BELA), names);
        pick(reports, R.id.daily_report_date, 10);
        pick(reports, R.id.revenue_start_date, 9);
        pick(reports, R.id.revenue_end_date, 13);
        assertEquals("10 Jun 25", Clinic.text(reports, R.id.daily_report_date));
        assertEquals("09 Jun 25", Clinic.text(reports, R.id.revenue_start_date));
        assertEquals("13 Jun 25", Clinic.text(reports, R.id.revenue_end_date));
        Screens.save(reports, "reports");
    }

    @Test
    public void dailyAppointmentsReportListsThatDayPrintsAndSharesPdf() throws Exception {
        String uid = clinic("daily.appointments@clinic.example");
        Reports reports = reports();
        pick(reports, R.id.daily_report_date, 10);
        DailyAppointmentsReport report = open(reports, R.id.daily_appointments_report, DailyAppointmentsReport.class);

        // From 00:00 to 23:59 of the day, in time order; 23:59 the day before and 00:00 the day after are out.
        assertEquals("10 Jun 25", Clinic.text(report, R.id.appointments_date));
        // Passing shown(report) as the message prints the whole screen if the check fails. The
        // rows are expected in time order even though clinic() writes them out of order, and each
        // mobile number is "98" + day + hour + minute, so Esha's is "981000".
        assertTrue(shown(report), shown(report).contains("|Reason|1|12:00 AM|Esha Early|981000|Fever"
                + "|2|09:30 AM|Ravi Kumar|9810930|Fever|3|11:15 AM|Meena Iyer|98101115|Fever"
                + "|4|11:59 PM|Nikhil Night|98102359|Fever|Appointik|"));
        Screens.save(report, "daily_appointments");
        printed(report);

        byte[] first = sharedPdf(report, "Appointments_List.pdf");
        // A 15:00 appointment on the 10th is added while the report is open. After idle it sorts
        // between 11:15 AM and 11:59 PM and pushes Nikhil Night to row 5, so the next shared PDF
        // must differ from the first.
        appointment(uid, 10, 15, 0, "Gita Menon", BELA, 50);
        Clinic.idle();
        assertTrue(shown(report), shown(report).contains("|5|11:59 PM|Nikhil Night|"));
        assertFalse(Arrays.equals(first, sharedPdf(report, "Appointments_List.pdf")));
    }

    @Test
    public void dailyPatientsReportListsPatientsRegisteredThatDay() throws Exception {
        String uid = clinic("daily.patients@clinic.example");
        // Registered at 00:00:00.000: in the day whatever the milliseconds of the picked date.
        Patient midnight = patient(uid, 5, 10, 0, 0, "Mira Midnight");
        // at(10, 0, 0) is 00:00:17.250, so subtracting 17250 ms puts the registration at exactly
        // 00:00:00.000 on the 10th.
        midnight.setRegistrationDate(at(10, 0, 0).getTimeInMillis() - 17250);
        // patient() has already stored the record, so writing it again under the same key replaces
        // its registration time.
        Clinic.user(uid).child("patients").child(midnight.getPatientKey()).setValue(midnight);
        Reports reports = reports();
        pick(reports, R.id.daily_report_date, 10);
        DailyPatientsReport report = open(reports, R.id.daily_patients_report, DailyPatientsReport.class);

        assertEquals("10 Jun 25", Clinic.text(report, R.id.appointments_date));
        // Age is stored as 30 + patient number and shown with one decimal, so patient 5 reads
        // "35.0 Yrs". Lata Late (9th) and Sunil Das (11th) must not appear.
        assertTrue(shown(report), shown(report).contains("|Address|1|35.0 Yrs|Mira Midnight|9900000005|Lane 5, Pune"
                + "|2|31.0 Yrs|Esha Early|9900000001|Lane 1, Pune"
                + "|3|32.0 Yrs|Nikhil Night|9900000002|Lane 2, Pune|Appointik|"));
        printed(report);
        sharedPdf(report, "Patients_List.pdf");
    }

    @Test
    public void dailyRevenueReportListsThatDaysPaymentsWithRunningTotal() throws Exception {
        clinic("daily.revenue@clinic.example");
        Reports reports = reports();
        pick(reports, R.id.daily_report_date, 10);
        DailyRevenueReport report = open(reports, R.id.daily_revenue_report, DailyRevenueReport.class);

        // The running total adds up as 100 + 250 = 350, then + 400.50 = 750.50, then + 150 =
        // 900.50; the 9th's 999 is left out.
        assertTrue(shown(report), shown(report).contains("|Total|1|12:00 AM|Esha Early|Dr Anand Rao|100.00|100.00"
                + "|2|09:30 AM|Ravi Kumar|Dr Bela Shah|250.00|350.00|3|11:15 AM|Meena Iyer|Dr Anand Rao|400.50|750.50"
                + "|4|11:59 PM|Nikhil Night|Dr Bela Shah|150.00|900.50|Appointik|"));
        Screens.save(report, "daily_revenue");
        printed(report);
        sharedPdf(report, "Daily_Revenue.pdf");
        shadowOf(report).clickMenuItem(R.id.action_csv);
        // The CSV writes amounts in one-decimal form (400.5, 900.5), unlike the two-decimal
        // screen.
        assertEquals(row("Appointment Date", "Appointment Time", "Patient Name", "Doctor Name", "Payment Amount", "Cumulative Amount")
                + row("10 Jun 25", "12:00 AM", "Esha Early", "Dr Anand Rao", "100.0", "100.0")
                + row("10 Jun 25", "09:30 AM", "Ravi Kumar", "Dr Bela Shah", "250.0", "350.0")
                + row("10 Jun 25", "11:15 AM", "Meena Iyer", "Dr Anand Rao", "400.5", "750.5")
                + row("10 Jun 25", "11:59 PM", "Nikhil Night", "Dr Bela Shah", "150.0", "900.5"),
                sharedCsv(report, "Daily_Revenue.csv"));
    }

    @Test
    public void dailyRevenueReportForOneDoctorSumsOnlyTheirs() throws Exception {
        clinic("daily.revenue.doctor@clinic.example");
        Reports reports = reports();
        pick(reports, R.id.daily_report_date, 10);
        ((Spinner) reports.findViewById(R.id.doctor_spinner)).setSelection(1);
        DailyRevenueReport anand = open(reports, R.id.daily_revenue_report, DailyRevenueReport.class);
        assertTrue(shown(anand), shown(anand).startsWith("Daily revenue|Date: |10 Jun 25|Doctor: |Dr Anand Rao|"));
        assertTrue(shown(anand), shown(anand).contains("|Total|1|12:00 AM|Esha Early|Dr Anand Rao|100.00|100.00"
                + "|2|11:15 AM|Meena Iyer|Dr Anand Rao|400.50|500.50|Appointik|"));

        // All doctors on the 11th: an appointment with no payment shows "-" and leaves the total as it was.
        pick(reports, R.id.daily_report_date, 11);
        ((Spinner) reports.findViewById(R.id.doctor_spinner)).setSelection(0);
        DailyRevenueReport all = open(reports, R.id.daily_revenue_report, DailyRevenueReport.class);
        assertTrue(shown(all), shown(all).contains("|Total|1|10:00 AM|Sunil Das|Dr Bela Shah|300.00|300.00"
                + "|2|12:00 PM|Asha Nair|Dr Anand Rao|-|300.00|Appointik|"));
    }

    @Test
    public void revenueReportSumsEachDayOfTheRangeWithRunningTotal() throws Exception {
        clinic("revenue@clinic.example");
        Reports reports = reports();
        pick(reports, R.id.daily_report_date, 10);
        DailyRevenueReport daily = open(reports, R.id.daily_revenue_report, DailyRevenueReport.class);
        // The daily report's PDF is captured here so its bytes can be compared with the range
        // report's share below.
        byte[] dailyPdf = sharedPdf(daily, "Daily_Revenue.pdf");

        pick(reports, R.id.revenue_start_date, 10);
        pick(reports, R.id.revenue_end_date, 12);
        RevenueReport report = open(reports, R.id.revenue_report, RevenueReport.class);
        // The 9th's 23:59 and the 13th's 00:00 appointments are outside; the 11th's unpaid one adds nothing.
        assertTrue(shown(report), shown(report).startsWith("Revenue|From |10 Jun 25| to |12 Jun 25|"));
        // The 10th sums to 900.50, the 11th to 300 + 0 = 300.00 (running 1,200.50) and the 12th to
        // 500 (running 1,700.50). The screen groups thousands with a comma, while the CSV writes
        // "1200.5".
        assertTrue(shown(report), shown(report).contains("|Cumulative|1|10 Jun 25|900.50|900.50"
                + "|2|11 Jun 25|300.00|1,200.50|3|12 Jun 25|500.00|1,700.50|Appointik|"));
        Screens.save(report, "revenue");
        printed(report);
        // The share sends this report's own PDF, not the daily report's under the same name.
        assertFalse(Arrays.equals(dailyPdf, sharedPdf(report, "Daily_Revenue.pdf")));
        shadowOf(report).clickMenuItem(R.id.action_csv);
        assertEquals(row("Appointment Date", "Payment Amount", "Cumulative Amount") + row("10 Jun 25", "900.5", "900.5")
                + row("11 Jun 25", "300.0", "1200.5") + row("12 Jun 25", "500.0", "1700.5"),
                sharedCsv(report, "Revenue_Report.csv"));

        // A range whose start and end are the same day still covers that whole day, so the 13th's
        // 00:00 appointment of 70 is its only row.
        pick(reports, R.id.revenue_start_date, 13);
        pick(reports, R.id.revenue_end_date, 13);
        RevenueReport lastDay = open(reports, R.id.revenue_report, RevenueReport.class);
        assertTrue(shown(lastDay), shown(lastDay).contains("|Cumulative|1|13 Jun 25|70.00|70.00|Appointik|"));
    }

    @Test
    public void reportsExportAppointmentsAndPatientContactsAsCsv() throws Exception {
        String uid = clinic("csv@clinic.example");
        // The last millisecond of the end day is in the range; commas and a line break stay in their cells.
        Appointment late = appointment(uid, 11, 23, 59, "Rao, Kiran", ANAND, 80);
        // The appointment starts at 23:59:17.250, and adding 42749 ms moves it to 23:59:59.999 on
        // the 11th.
        late.setTimeInMillis(late.getTimeInMillis() + 42749);
        late.setReason("Fever, cough\nsince Monday");
        Clinic.user(uid).child("appointments").child(late.getAppointmentKey()).setValue(late);
        // Patient 5 is registered on the 12th with a comma in the name, which makes the derived
        // email "iyer,@mail.example".
        patient(uid, 5, 12, 9, 0, "Iyer, Meena");
        Reports reports = reports();
        pick(reports, R.id.revenue_start_date, 10);
        pick(reports, R.id.revenue_end_date, 11);
        reports.findViewById(R.id.appointments_report).performClick();
        Clinic.idle();
        assertEquals("Generating CSV file. Wait...", ShadowToast.getTextOfLatestToast());
        // The expected CSV covers 10–11 June. Asha Nair's zero payment is written as "0.0", not
        // the "-" shown on the revenue screen, and the two-line reason stays in one quoted cell,
        // so the expected text holds a raw newline inside quotes.
        assertEquals(row("Appointment Date", "Appointment Time", "Patient Name", "Patient Mobile No.", "Doctor Name",
                "Payment Amount", "Appointment Reason")
                + row("10 Jun 25", "12:00 AM", "Esha Early", "981000", ANAND, "100.0", "Fever")
                + row("10 Jun 25", "09:30 AM", "Ravi Kumar", "9810930", BELA, "250.0", "Fever")
                + row("10 Jun 25", "11:15 AM", "Meena Iyer", "98101115", ANAND, "400.5", "Fever")
                + row("10 Jun 25", "11:59 PM", "Nikhil Night", "98102359", BELA, "150.0", "Fever")
                + row("11 Jun 25", "10:00 AM", "Sunil Das", "9811100", BELA, "300.0", "Fever")
                + row("11 Jun 25", "12:00 PM", "Asha Nair", "9811120", ANAND, "0.0", "Fever")
                + row("11 Jun 25", "11:59 PM", "Rao, Kiran", "98112359", ANAND, "80.0", "Fever, cough\nsince Monday"),
                sharedCsv(reports, "Appointments_list.csv"));

        reports.findViewById(R.id.patient_contact_report).performClick();
        Clinic.idle();
        // All five patients are expected, whatever the picked range, and in patient-number order
        // although they were written as 3, 1, 2, 4, 5. Commas in addresses become semicolons,
        // while the name "Iyer, Meena" keeps its comma.
        assertEquals(row("Patient ID", "Patient Name", "Mobile No.", "Email id", "Registration Date", "Address")
                + row("P1", "Esha Early", "9900000001", "esha@mail.example", "10 Jun 25", "Lane 1; Pune")
                + row("P2", "Nikhil Night", "9900000002", "nikhil@mail.example", "10 Jun 25", "Lane 2; Pune")
                + row("P3", "Lata Late", "9900000003", "lata@mail.example", "09 Jun 25", "Lane 3; Pune")
                + row("P4", "Sunil Das", "9900000004", "sunil@mail.example", "11 Jun 25", "Lane 4; Pune")
                + row("P5", "Iyer, Meena", "9900000005", "iyer,@mail.example", "12 Jun 25", "Lane 5; Pune"),
                sharedCsv(reports, "Patient_Contact_Info.csv"));
    }

    @Test
    public void revenueCsvBeforeTheDataArrivesSharesNothing() throws Exception {
        clinic("csv.early@clinic.example");
        Reports reports = reports();
        pick(reports, R.id.daily_report_date, 10);
        reports.findViewById(R.id.daily_revenue_report).performClick();
        // The activity is built with create() only, not Clinic.start, and no Clinic.idle() runs
        // before the CSV tap; assertNull then checks that the tap started no share.
        Activity daily = Robolectric.buildActivity(DailyRevenueReport.class, shadowOf(reports).getNextStartedActivity()).create().get();
        reports.findViewById(R.id.revenue_report).performClick();
        Activity range = Robolectric.buildActivity(RevenueReport.class, shadowOf(reports).getNextStartedActivity()).create().get();
        for (Activity report : Arrays.asList(daily, range)) {
            shadowOf(report).clickMenuItem(R.id.action_csv);
            assertNull(shadowOf(report).getNextStartedActivity());
        }
    }

    @Test
    public void reportScreensCloseWithNoSignedInUser() {
        FirebaseAuth.getInstance().signOut();
        for (Class<? extends Activity> type : Arrays.asList(Reports.class, DailyAppointmentsReport.class,
                DailyPatientsReport.class, DailyRevenueReport.class, RevenueReport.class)) {
            // Each of the five screens must be finishing right after create() with nobody signed
            // in; the simple class name labels any failure.
            assertTrue(type.getSimpleName(), Robolectric.buildActivity(type, new Intent(app(), type)).create().get().isFinishing());
        }
    }

    /** A signed-in clinic with two doctors, appointments over 9-13 June 2025 and patients registered then. */
    private static String clinic(String email) {
        String uid = Clinic.withProfile(email, Clinic.profile(Clinic.PAY_AS_YOU_GO_PLAN, 0, 0, 0));
        doctor(uid, BELA);
        doctor(uid, ANAND);
        // Lata Late at 23:59 on the 9th and Neha Next at 00:00 on the 13th fall one minute outside
        // the 10th–12th window used below. Asha Nair's payment of 0 tests how unpaid visits are
        // shown.
        appointment(uid, 9, 23, 59, "Lata Late", ANAND, 999);
        appointment(uid, 10, 11, 15, "Meena Iyer", ANAND, 400.5);
        appointment(uid, 10, 0, 0, "Esha Early", ANAND, 100);
        appointment(uid, 10, 23, 59, "Nikhil Night", BELA, 150);
        appointment(uid, 10, 9, 30, "Ravi Kumar", BELA, 250);
        appointment(uid, 11, 10, 0, "Sunil Das", BELA, 300);
        appointment(uid, 11, 12, 0, "Asha Nair", ANAND, 0);
        appointment(uid, 12, 9, 0, "Kiran Rao", ANAND, 500);
        appointment(uid, 13, 0, 0, "Neha Next", ANAND, 70);
        patient(uid, 3, 9, 23, 59, "Lata Late");
        patient(uid, 1, 10, 0, 0, "Esha Early");
        patient(uid, 2, 10, 23, 59, "Nikhil Night");
        patient(uid, 4, 11, 0, 0, "Sunil Das");
        Clinic.idle();
        return uid;
    }

    private static void doctor(String uid, String name) {
        // push() generates a fresh key, which is used both as the path and as the doctor record's
        // own key.
        String key = Clinic.user(uid).child("doctors").push().getKey();
        Clinic.user(uid).child("doctors").child(key)
                .setValue(new Doctor(key, name, "9800000002", "", "MBBS", "", "", "", "", ""));
    }

    /** That day of June 2025 at hour:minute, with seconds left over from the booking, as the app stores it. */
    private static Calendar at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Seconds 17 and 250 ms mimic a stored booking time, so the 00:00 and 23:59 boundaries are
        // tested with nonzero seconds. Tests reach an exact edge by subtracting 17250 ms or adding
        // 42749 ms.
        c.set(2025, Calendar.JUNE, day, hour, minute, 17);
        c.set(Calendar.MILLISECOND, 250);
        return c;
    }

    private static Appointment appointment(String uid, int day, int hour, int minute, String patient, String doctor,
                                    double payment) {
        Calendar c = at(day, hour, minute);
        Appointment a = new Appointment();
        a.setAppointmentKey(Clinic.user(uid).child("appointments").push().getKey());
        a.setPatientName(patient);
        // Concatenating the unpadded numbers gives, for example, "9811120" for 12:00 on the 11th.
        a.setMobileNumber("98" + day + hour + minute);
        a.setDoctorName(doctor);
        a.setReason("Fever");
        a.setTimeInMillis(c.getTimeInMillis());
        // The display strings are formatted from the same Calendar in Locale.US, so they agree
        // with timeInMillis in the default time zone.
        a.setDate(new SimpleDateFormat("dd MMM yy", Locale.US).format(c.getTime()));
        a.setTime(new SimpleDateFormat("hh:mm a", Locale.US).format(c.getTime()));
        a.setPayment(payment);
        Clinic.user(uid).child("appointments").child(a.getAppointmentKey()).setValue(a);
        return a;
    }

    private static Patient patient(String uid, int number, int day, int hour, int minute, String name) {
        Patient p = new Patient();
        p.setPatientKey(Clinic.user(uid).child("patients").push().getKey());
        p.setPatientNumber(number);
        p.setPatientName(name);
        p.setRegistrationDate(at(day, hour, minute).getTimeInMillis());
        p.setMobileNumber("990000000" + number);
        p.setEmail(name.split(" ")[0].toLowerCase(Locale.US) + "@mail.example");
        p.setAge(30 + number);
        p.setAddress("Lane " + number + ", Pune");
        Clinic.user(uid).child("patients").child(p.getPatientKey()).setValue(p);
        return p;
    }

    /** Taps a date field and picks that day of June 2025 in the date picker it opens. */
    private static void pick(Activity activity, int field, int day) {
        // GregorianCalendar sets midnight of that day, with zero seconds and milliseconds.
        Clinic.pickDate(activity, field, new GregorianCalendar(2025, Calendar.JUNE, day));
    }

    /** Taps a report on the Reports screen and opens the screen it starts. */
    private static <T extends Activity> T open(Reports reports, int report, Class<T> type) {
        reports.findViewById(report).performClick();
        // This consumes the next started intent, so each call needs its own preceding click.
        return Clinic.start(type, shadowOf(reports).getNextStartedActivity());
    }

    private static Reports reports() {
        return Clinic.start(Reports.class, new Intent(app(), Reports.class));
    }

    /** The screen's texts joined with "|". */
    private static String shown(Activity activity) {
        // Joining the texts into one string lets tests match whole table runs with contains or
        // startsWith.
        return String.join("|", Screens.texts(activity));
    }

    /** Taps Print and runs the print job: one page of PDF. */
    private static void printed(Activity report) throws Exception {
        shadowOf(report).clickMenuItem(R.id.action_print);
        ShadowPdfDocument.firstPage(ShadowPrintManager.printed());
    }

    /** Taps Share and returns the PDF the screen shares (see {@link Documents#sharedFile}). */
    private static byte[] sharedPdf(Activity activity, String name) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_share);
        byte[] pdf = Documents.sharedFile(activity, "application/pdf", name);
        // Checks that the bytes begin with the "%PDF-" header before they are returned for
        // comparison.
        assertTrue(new String(pdf, StandardCharsets.US_ASCII).startsWith("%PDF-"));
        return pdf;
    }

    /** One CSV line of quoted cells. */
    private static String row(String... cells) {
        // For example, row("a", "b") gives "\"a\",\"b\"\n"; cells are inserted as given, with no
        // escaping.
        return "\"" + String.join("\",\"", cells) + "\"\n";
    }

    private static String sharedCsv(Activity activity, String name) throws Exception {
        // The shared bytes are decoded as UTF-8 so they can be compared with the row() strings.
        return new String(Documents.sharedFile(activity, "application/csv", name), StandardCharsets.UTF_8);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
