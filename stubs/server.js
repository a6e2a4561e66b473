// Stand-in for the school's JSON server, for running and testing the NOTÉO app locally.
// Every answer is computed from an in-memory state seeded from data.json; POST /api/__reset
// restores that seed. Start with `node stubs/server.js` (PORT defaults to 8787).
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const PDFDocument = require('pdfkit');

const SEED = fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8');
const CLOSED = 'Ce trimestre est clôturé. Les notes ne peuvent plus être modifiées.';
let db, tokens, seq;

function reset() {
  db = JSON.parse(SEED);
  tokens = new Map();
  seq = 100;
  // Seeded roll calls list only absent and late pupils; everyone else in the class was present.
  for (const call of db.attendance) {
    const listed = new Set(call.entries.map(e => e.enrollment_id));
    for (const s of studentsOf(assignment(call.assignment_id).classroom))
      if (!listed.has(s.enrollment_id)) call.entries.push({ enrollment_id: s.enrollment_id, status: 'present' });
  }
}

class Failure extends Error { constructor(status, detail) { super(detail); this.status = status; } }
const fail = (status, detail) => { throw new Failure(status, detail); };
const today = () => new Date().toISOString().slice(0, 10);
const round2 = x => Math.round(x * 100) / 100;
const round4 = x => Math.round(x * 10000) / 10000;
const isDate = v => typeof v === 'string' && /^\d{4}-\d{2}-\d{2}$/.test(v) && !isNaN(Date.parse(v));
const blank = v => typeof v !== 'string' || v.trim() === '';
const money = n => String(n).replace(/\B(?=(\d{3})+(?!\d))/g, ' ') + ' FCFA';
const nextId = prefix => prefix + ++seq;

// ---- lookups ----
const userById = id => db.users.find(u => u.id === id);
const classroom = id => db.classrooms.find(c => c.id === id);
const subject = id => db.subjects.find(s => s.id === id);
const assignment = id => db.assignments.find(a => a.id === id);
const studentsOf = classId => db.students.filter(s => s.classroom === classId).sort((a, b) => a.name.localeCompare(b.name, 'fr'));
const childrenOf = user => db.students.filter(s => s.parent === user.id);
const byMatricule = m => db.students.find(s => s.matricule.toLowerCase() === String(m || '').trim().toLowerCase());
const termOf = id => db.terms.find(t => t.id === id);
// The current term is the first one still open.
const currentTerm = () => db.terms.find(t => !t.closed).id;
const studentView = s => ({ name: s.name, classroom: classroom(s.classroom).name, matricule: s.matricule });
const userView = u => ({ id: u.id, name: u.name, role: u.role, photo: u.photo || null });

function termParam(query) {
  if (!query.get('term')) return currentTerm();
  const term = termOf(Number(query.get('term')));
  return term ? term.id : fail(400, 'Trimestre inconnu.');
}

function child(user, query) {
  const kids = childrenOf(user);
  const id = query.get('enrollment_id');
  const found = id ? kids.find(s => s.enrollment_id === id) : kids[0];
  return found || fail(404, 'Élève introuvable pour ce compte.');
}

function ownAssignment(user, id) {
  const a = assignment(String(id));
  if (!a) fail(404, 'Cours introuvable.');
  if (a.teacher !== user.id) fail(403, 'Ce cours ne vous est pas attribué.');
  return a;
}

// ---- marks and averages (published assessments only) ----
function subjectAverages(student, term) {
  return db.assignments.filter(a => a.classroom === student.classroom).map(a => {
    let sum = 0, weight = 0;
    for (const ev of db.assessments.filter(e => e.assignment_id === a.id && e.term === term && e.status === 'published')) {
      const mark = db.marks.find(m => m.assessment_id === ev.id && m.enrollment_id === student.enrollment_id);
      if (mark && typeof mark.score === 'number') { sum += mark.score * ev.coefficient; weight += ev.coefficient; }
    }
    const s = subject(a.subject);
    return { name: s.name, coefficient: s.coefficient, average: weight ? round2(sum / weight) : null };
  });
}

function generalAverage(student, term) {
  let sum = 0, weight = 0;
  for (const s of subjectAverages(student, term)) if (s.average !== null) { sum += s.average * s.coefficient; weight += s.coefficient; }
  return weight ? round2(sum / weight) : null;
}

const mean = values => { const v = values.filter(x => x !== null); return v.length ? round2(v.reduce((a, b) => a + b, 0) / v.length) : null; };

// ---- fees ----
// Each instalment of these pupils: their amounts and payments added up, the status from those sums.
function instalments(...kids) {
  return db.fee_plan.map(f => {
    const amount = f.amount * kids.length, paid = kids.reduce((a, s) => a + Math.min(f.amount,
      db.payments.filter(p => p.enrollment_id === s.enrollment_id && p.instalment === f.id).reduce((b, p) => b + p.amount, 0)), 0);
    const status = paid >= amount ? 'paid' : f.due < today() ? 'late' : 'due';
    return { id: `${kids.map(s => s.enrollment_id).join('+')}-${f.id}`, label: f.label, due: f.due, amount, paid, status };
  });
}

// ---- attendance ----
const records = filter => db.attendance.flatMap(c => c.entries.map(e => ({ ...e, date: c.date, term: c.term, assignment_id: c.assignment_id }))).filter(filter);
const unjustified = r => r.status === 'absent' && !r.justified;

// ---- sessions ----
function signIn(user, demo = false) {
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, user.id);
  // The app opens on the school's current term.
  return { token, user: userView(user), school: db.school, demo, term: currentTerm() };
}

function pdf(draw) {
  return new Promise(resolve => {
    const doc = new PDFDocument({ size: 'A4', margin: 50 });
    const chunks = [];
    doc.on('data', c => chunks.push(c));
    doc.on('end', () => resolve(Buffer.concat(chunks)));
    doc.image(Buffer.from(db.school.logo.split(',')[1], 'base64'), 50, 45, { width: 40 });
    doc.fillColor(db.school.primary_color).fontSize(16).text(db.school.name, 100, 55).fillColor('black').moveDown(2);
    doc.x = 50;
    draw(doc);
    doc.end();
  });
}

// ---- an assessment as the dashboard, a new assessment and the marks sheet show it ----
function assessmentView(ev) {
  const a = assignment(ev.assignment_id);
  return { id: ev.id, assignment_id: a.id, title: ev.title, date: ev.date, term: ev.term, coefficient: ev.coefficient,
    classroom: classroom(a.classroom).name, subject: subject(a.subject).name, status: ev.status,
    graded: db.marks.filter(m => m.assessment_id === ev.id && typeof m.score === 'number').length, students: studentsOf(a.classroom).length };
}

// ---- marks sheet shared by GET and PUT ----
function marksSheet(ev) {
  const a = assignment(ev.assignment_id);
  return {
    assessment: assessmentView(ev),
    closed: termOf(ev.term).closed,
    students: studentsOf(a.classroom).map(s => {
      const m = db.marks.find(x => x.assessment_id === ev.id && x.enrollment_id === s.enrollment_id);
      // An unmarked pupil has no status, so the app shows the default one.
      return { enrollment_id: s.enrollment_id, name: s.name, score: m ? m.score : null, status: (m && m.status) || undefined };
    }),
  };
}

function ownAssessment(user, id) {
  const ev = db.assessments.find(e => e.id === id) || fail(404, 'Évaluation introuvable.');
  ownAssignment(user, ev.assignment_id);
  return ev;
}

// Homework and timetable are scoped the same way: the child's class, the teacher's courses, or the whole school.
function scope(user, query) {
  if (user.role === 'parent') { const c = child(user, query).classroom; return a => a.classroom === c; }
  if (user.role === 'teacher') return a => a.teacher === user.id;
  return () => true;
}

const routes = [];
const route = (method, pattern, roles, handler) => routes.push({ method, pattern: new RegExp(`^/api${pattern}$`), roles, handler });
const STAFF = ['teacher', 'school_admin'];

route('POST', '/__reset', null, () => { reset(); return { ok: true }; });

// ---- authentication ----
route('POST', '/auth/lookup', null, ({ body }) => {
  const s = byMatricule(body.matricule) || fail(404, 'Aucun élève ne correspond à ce matricule.');
  return { school: db.school, student: `${s.name} · ${classroom(s.classroom).name}`, activated: userById(s.parent).activated };
});

route('POST', '/auth/login', null, ({ body }) => {
  if (body.kind === 'parent') {
    const s = byMatricule(body.identifier);
    const parent = s && userById(s.parent);
    if (parent && !parent.activated) fail(403, 'Ce compte n’est pas encore activé. Saisissez le code d’activation remis par l’établissement.');
    if (!parent || parent.pin !== String(body.password)) fail(401, 'Matricule ou code PIN incorrect.');
    return signIn(parent);
  }
  if (body.kind !== 'staff') fail(400, 'Type de connexion inconnu.');
  const id = String(body.identifier || '').trim().toLowerCase();
  const user = db.users.find(u => u.role !== 'parent' && u.identifier.toLowerCase() === id && u.password === body.password);
  return user ? signIn(user) : fail(401, 'Identifiant ou mot de passe incorrect.');
});

route('POST', '/auth/activate', null, ({ body }) => {
  const s = byMatricule(body.matricule) || fail(404, 'Aucun élève ne correspond à ce matricule.');
  const parent = userById(s.parent);
  if (parent.activated) fail(400, 'Ce compte est déjà activé. Connectez-vous avec votre code PIN.');
  if (String(body.code || '').trim() !== parent.activation_code) fail(401, 'Code d’activation incorrect.');
  if (!/^\d{4}$/.test(String(body.pin || ''))) fail(400, 'Le code PIN doit comporter exactement 4 chiffres.');
  Object.assign(parent, { activated: true, pin: body.pin, activation_code: null });
  return signIn(parent);
});

route('POST', '/auth/demo', null, ({ body }) => {
  const id = db.demo[body.role] || fail(400, 'Profil de démonstration inconnu.');
  return signIn(userById(id), true);
});

route('POST', '/auth/logout', [], ({ token }) => { tokens.delete(token); return { ok: true }; });

route('POST', '/auth/password', [], ({ user, body }) => {
  const key = user.role === 'parent' ? 'pin' : 'password';
  if (user[key] !== body.current_password) fail(400, 'Mot de passe actuel incorrect.');
  const next = String(body.new_password || '');
  if (key === 'pin' && !/^\d{4}$/.test(next)) fail(400, 'Le code PIN doit comporter exactement 4 chiffres.');
  if (key === 'password' && next.length < 6) fail(400, 'Le nouveau mot de passe doit comporter au moins 6 caractères.');
  user[key] = next;
  return { ok: true };
});

route('POST', '/devices', [], ({ user, body }) => {
  if (blank(body.token)) fail(400, 'Jeton d’appareil manquant.');
  user.devices = [...new Set([...(user.devices || []), body.token])];
  return { ok: true };
});

const profileView = user => ({ ...userView(user), email: user.email || null, phone: user.phone || null });
route('GET', '/profile', [], ({ user }) => profileView(user));

route('POST', '/profile/photo', [], ({ user, body }) => {
  if (typeof body.image !== 'string' || !body.image.startsWith('data:image/')) fail(400, 'Image invalide : envoyez une photo.');
  user.photo = body.image;
  // The whole profile, since the app shows this answer in place of the one it had.
  return profileView(user);
});

// ---- parent ----
route('GET', '/parent/dashboard', ['parent'], ({ user, query }) => {
  const s = child(user, query), term = termParam(query);
  const average = generalAverage(s, term);
  const classmates = studentsOf(s.classroom).map(c => generalAverage(c, term));
  const recent = db.assessments.filter(e => e.term === term && e.status === 'published').flatMap(ev => {
    const m = db.marks.find(x => x.assessment_id === ev.id && x.enrollment_id === s.enrollment_id);
    const a = assignment(ev.assignment_id);
    return m && a.classroom === s.classroom ? [{ title: ev.title, subject: subject(a.subject).name, date: ev.date, score: m.score, coefficient: ev.coefficient }] : [];
  }).sort((a, b) => b.date.localeCompare(a.date)).slice(0, 5);
  return {
    enrollment_id: s.enrollment_id,
    children: childrenOf(user).map(c => ({ enrollment_id: c.enrollment_id, ...studentView(c) })),
    student: studentView(s), term, average,
    rank: average === null ? null : 1 + classmates.filter(x => x !== null && x > average).length,
    class_size: classmates.length,
    subjects: subjectAverages(s, term), recent,
  };
});

route('GET', '/parent/attendance', ['parent'], ({ user, query }) => {
  const s = child(user, query);
  const items = records(r => r.enrollment_id === s.enrollment_id && r.status !== 'present').sort((a, b) => b.date.localeCompare(a.date));
  return {
    absences: items.filter(r => r.status === 'absent').length,
    late: items.filter(r => r.status === 'late').length,
    unjustified: items.filter(unjustified).length,
    items: items.map(r => ({ date: r.date, status: r.status, minutes: r.minutes || null, subject: subject(assignment(r.assignment_id).subject).name })),
  };
});

route('GET', '/parent/fees/summary', ['parent'], ({ user, query }) => {
  const items = instalments(child(user, query));
  const next = items.find(i => i.status !== 'paid');
  return {
    // FeesCard counts instalments: "2 échéance(s) payée(s) sur 3".
    total: items.length, paid: items.filter(i => i.status === 'paid').length,
    overdue: items.filter(i => i.status === 'late').length,
    next: next ? { reference: next.label, due_date: next.due, remaining: next.amount - next.paid } : null,
  };
});

route('GET', '/parent/fees', ['parent'], ({ user, query }) => {
  // Without enrollment_id, the parent's whole family.
  const kids = query.get('enrollment_id') ? [child(user, query)] : childrenOf(user);
  if (!kids.length) fail(404, 'Élève introuvable pour ce compte.');
  const items = instalments(...kids);
  const total = items.reduce((a, i) => a + i.amount, 0), paid = items.reduce((a, i) => a + i.paid, 0);
  return {
    total, paid, remaining: total - paid,
    overdue: items.filter(i => i.status === 'late').reduce((a, i) => a + i.amount - i.paid, 0),
    items,
    payments: db.payments.filter(p => kids.some(s => s.enrollment_id === p.enrollment_id)).sort((a, b) => b.date.localeCompare(a.date))
      .map(({ id, amount, date, method, receipt_no }) => ({ id, amount, date, method, receipt_no })),
  };
});

route('GET', '/parent/payments/([^/]+)/receipt', ['parent'], ({ user, params }) => {
  const p = db.payments.find(x => x.id === params[0]);
  const s = p && childrenOf(user).find(c => c.enrollment_id === p.enrollment_id);
  if (!s) fail(404, 'Reçu introuvable.');
  const label = db.fee_plan.find(f => f.id === p.instalment).label;
  return pdf(doc => {
    doc.fontSize(14).text(`Reçu de paiement n° ${p.receipt_no}`).moveDown().fontSize(11);
    for (const line of [`Élève : ${s.name} (matricule ${s.matricule}, ${classroom(s.classroom).name})`, `Objet : scolarité, ${label}`,
      `Montant : ${money(p.amount)}`, `Date : ${p.date}`, `Mode de paiement : ${p.method}`]) doc.text(line);
    doc.moveDown().text('Ce reçu tient lieu de justificatif de paiement.');
  });
});

route('GET', '/parent/bulletin', ['parent'], ({ user, query }) => {
  const s = child(user, query), term = termParam(query);
  const subjects = subjectAverages(s, term);
  if (subjects.every(x => x.average === null)) fail(404, 'Aucune note publiée pour ce trimestre.');
  const average = generalAverage(s, term);
  return pdf(doc => {
    doc.fontSize(14).text(`Bulletin de notes — Trimestre ${term}`).moveDown().fontSize(11);
    doc.text(`Élève : ${s.name}    Matricule : ${s.matricule}    Classe : ${classroom(s.classroom).name}`).moveDown();
    for (const x of subjects) doc.text(`${x.name} (coef. ${x.coefficient}) : ${x.average === null ? '—' : x.average.toFixed(2) + ' / 20'}`);
    doc.moveDown().fontSize(12).text(`Moyenne générale : ${average.toFixed(2)} / 20`);
  });
});

// ---- shared lists ----
const homeworkView = h => {
  const a = assignment(h.assignment_id);
  return { id: h.id, assignment_id: h.assignment_id, classroom: classroom(a.classroom).name, subject: subject(a.subject).name,
    kind: h.kind, title: h.title, details: h.details, due: h.due, created: h.created };
};

route('GET', '/homework', ['parent', ...STAFF], ({ user, query }) => {
  const keep = scope(user, query);
  return { items: db.homework.filter(h => keep(assignment(h.assignment_id))).sort((a, b) => a.due.localeCompare(b.due)).map(homeworkView) };
});

route('GET', '/timetable', ['parent', ...STAFF], ({ user, query }) => {
  const keep = scope(user, query);
  return {
    items: db.timetable.filter(t => keep(assignment(t.assignment_id)))
      .sort((a, b) => a.day - b.day || a.start.localeCompare(b.start)).map(t => {
        const a = assignment(t.assignment_id);
        return { day: t.day, start: t.start, end: t.end, subject: subject(a.subject).name, teacher: userById(a.teacher).name, room: t.room, classroom: classroom(a.classroom).name };
      }),
  };
});

route('GET', '/notices', [], ({ user }) => {
  const classes = user.role === 'parent' ? childrenOf(user).map(s => s.classroom) : null;
  return {
    items: db.notices.filter(n => !classes || !n.classroom_ids.length || n.classroom_ids.some(c => classes.includes(c)))
      .sort((a, b) => b.date.localeCompare(a.date) || Number(b.id.slice(1)) - Number(a.id.slice(1)))
      .map(({ id, category, title, body, date }) => ({ id, category, title, body, date })),
  };
});

// ---- teacher ----
// Every term's assessments: the grade book of a closed term is still shown, and refuses changes.
route('GET', '/teacher/dashboard', ['teacher'], ({ user }) => {
  const mine = db.assignments.filter(a => a.teacher === user.id);
  return {
    assignments: mine.map(a => {
      const c = classroom(a.classroom).name, s = subject(a.subject).name;
      return { id: a.id, classroom: c, subject: s, cours: `${s} — ${c}`, students: studentsOf(a.classroom).length };
    }),
    assessments: db.assessments.filter(e => mine.some(a => a.id === e.assignment_id))
      .sort((a, b) => b.date.localeCompare(a.date)).map(assessmentView),
  };
});

route('POST', '/homework', ['teacher'], ({ user, body }) => {
  ownAssignment(user, body.assignment_id);
  if (blank(body.title)) fail(400, 'Indiquez le travail à faire.');
  if (!isDate(body.due)) fail(400, 'Date de remise invalide.');
  const h = { id: nextId('h'), assignment_id: String(body.assignment_id), kind: blank(body.kind) ? 'devoir' : body.kind,
    title: body.title.trim(), details: String(body.details || '').trim(), due: body.due, created: today() };
  db.homework.push(h);
  return homeworkView(h);
});

route('DELETE', '/homework/([^/]+)', ['teacher'], ({ user, params }) => {
  const h = db.homework.find(x => x.id === params[0]) || fail(404, 'Travail introuvable.');
  ownAssignment(user, h.assignment_id);
  db.homework = db.homework.filter(x => x !== h);
  return { ok: true };
});

route('GET', '/assignments/([^/]+)/students', ['teacher'], ({ user, params }) => ({
  students: studentsOf(ownAssignment(user, params[0]).classroom).map(s => ({ enrollment_id: s.enrollment_id, name: s.name, matricule: s.matricule })),
}));

route('PUT', '/assignments/([^/]+)/attendance', ['teacher'], ({ user, params, body }) => {
  const a = ownAssignment(user, params[0]);
  if (!isDate(body.date)) fail(400, 'Date de l’appel invalide.');
  if (!termOf(Number(body.term))) fail(400, 'Trimestre inconnu.');
  if (!Array.isArray(body.entries)) fail(400, 'Liste d’appel manquante.');
  const pupils = studentsOf(a.classroom).map(s => s.enrollment_id);
  const entries = body.entries.map(e => {
    if (!pupils.includes(e.enrollment_id)) fail(400, 'Élève inconnu dans cette classe.');
    if (!['present', 'absent', 'late'].includes(e.status)) fail(400, 'Statut de présence inconnu.');
    return { enrollment_id: e.enrollment_id, status: e.status, minutes: e.status === 'late' ? Number(e.minutes) || null : null, justified: false };
  });
  db.attendance = db.attendance.filter(c => !(c.assignment_id === a.id && c.date === body.date));
  db.attendance.push({ assignment_id: a.id, date: body.date, term: Number(body.term), entries });
  return { absent: entries.filter(e => e.status === 'absent').length, late: entries.filter(e => e.status === 'late').length };
});

route('POST', '/assessments', ['teacher'], ({ user, body }) => {
  const a = ownAssignment(user, body.assignment_id);
  const term = termOf(Number(body.term)) || fail(400, 'Trimestre inconnu.');
  if (term.closed) fail(409, CLOSED);
  if (blank(body.title)) fail(400, 'Donnez un titre à l’évaluation.');
  if (!isDate(body.date)) fail(400, 'Date de l’évaluation invalide.');
  const coefficient = Number(body.coefficient);
  if (!(coefficient > 0 && coefficient <= 100)) fail(400, 'Le coefficient doit être compris entre 0 et 100.');
  const ev = { id: nextId('ev'), assignment_id: a.id, title: body.title.trim(), date: body.date, term: term.id, coefficient, status: 'empty' };
  db.assessments.push(ev);
  return assessmentView(ev);
});

route('GET', '/assessments/([^/]+)/marks', ['teacher'], ({ user, params }) => marksSheet(ownAssessment(user, params[0])));

route('PUT', '/assessments/([^/]+)/marks', ['teacher'], ({ user, params, body }) => {
  const ev = ownAssessment(user, params[0]);
  if (termOf(ev.term).closed) fail(409, CLOSED);
  if (!Array.isArray(body.marks)) fail(400, 'Liste de notes manquante.');
  const pupils = studentsOf(assignment(ev.assignment_id).classroom).map(s => s.enrollment_id);
  const marks = body.marks.map(m => {
    if (!pupils.includes(m.enrollment_id)) fail(400, 'Élève inconnu dans cette classe.');
    const score = m.score === null || m.score === undefined || m.score === '' ? null : Number(m.score);
    if (score !== null && !(score >= 0 && score <= 20)) fail(400, 'Les notes doivent être comprises entre 0 et 20.');
    const status = [null, undefined, ''].includes(m.status) ? null : m.status;
    if (status !== null && !['present', 'absent', 'dispense'].includes(status)) fail(400, 'Statut de présence inconnu.');
    return { assessment_id: ev.id, enrollment_id: m.enrollment_id, score, status };
  });
  db.marks = db.marks.filter(m => !(m.assessment_id === ev.id && marks.some(x => x.enrollment_id === m.enrollment_id))).concat(marks);
  ev.status = body.publish ? 'published' : 'draft';
  return marksSheet(ev);
});

// ---- director ----
route('GET', '/director/dashboard', ['school_admin'], ({ query }) => {
  const term = termParam(query);
  const averages = new Map(db.students.map(s => [s.enrollment_id, generalAverage(s, term)]));
  const all = db.students.map(s => averages.get(s.enrollment_id));
  const termRecords = records(r => r.term === term), absences = termRecords.filter(r => r.status === 'absent').length;
  const fees = db.students.map(s => ({ s, items: instalments(s) }));
  const total = fees.reduce((a, f) => a + f.items.reduce((b, i) => b + i.amount, 0), 0);
  const paid = fees.reduce((a, f) => a + f.items.reduce((b, i) => b + i.paid, 0), 0);
  const late = fees.filter(f => f.items.some(i => i.status === 'late'));
  const atRisk = db.students.map(s => {
    const avg = averages.get(s.enrollment_id), missed = records(r => r.enrollment_id === s.enrollment_id && unjustified(r)).length;
    const reasons = [];
    if (avg !== null && avg < 10) reasons.push(`Moyenne de ${avg.toFixed(2).replace(".", ",")} / 20 au trimestre ${term}`);
    if (missed >= 2) reasons.push(`${missed} absences non justifiées`);
    if (reasons.length && late.some(f => f.s === s)) reasons.push('Scolarité en retard de paiement');
    return { name: s.name, classroom: classroom(s.classroom).name, matricule: s.matricule, average: avg, reasons };
  }).filter(r => r.reasons.length);
  const teachersLate = db.assignments.flatMap(a => {
    const evs = db.assessments.filter(e => e.assignment_id === a.id && e.term === term);
    const drafts = evs.filter(e => e.status !== 'published').length;
    const row = { teacher: userById(a.teacher).name, subject: subject(a.subject).name, classroom: classroom(a.classroom).name };
    // Severity 2 is urgent (amber in the app), 1 is to follow.
    if (!evs.some(e => e.status === 'published')) return [{ ...row, issue: `Aucune note publiée au trimestre ${term}`, severity: 2 }];
    return drafts ? [{ ...row, issue: `${drafts} évaluation(s) non publiée(s)`, severity: 1 }] : [];
  });
  return {
    school: db.school, average: mean(all), students: db.students.length,
    below: all.filter(x => x !== null && x < 10).length, at_risk_count: atRisk.length,
    attendance: {
      // Rates are shares (0.07 shows as "7 %"); "Absentéisme" is the share of absent marks.
      rate: termRecords.length ? round4(absences / termRecords.length) : null,
      absences, unjustified: termRecords.filter(unjustified).length,
    },
    fees: { rate: total ? round4(paid / total) : null, paid, total,
      overdue: late.reduce((a, f) => a + f.items.filter(i => i.status === 'late').reduce((b, i) => b + i.amount - i.paid, 0), 0),
      families_late: new Set(late.map(f => f.s.parent)).size },
    classes: db.classrooms.map(c => {
      const avgs = studentsOf(c.id).map(s => averages.get(s.enrollment_id));
      return { id: c.id, name: c.name, average: mean(avgs), below: avgs.filter(x => x !== null && x < 10).length };
    }),
    teachers_late: teachersLate, at_risk: atRisk,
  };
});

route('POST', '/admin/announcements', ['school_admin'], ({ body }) => {
  if (body.school_id !== db.school.id) fail(403, 'Vous ne pouvez publier que pour votre établissement.');
  const ids = Array.isArray(body.classroom_ids) ? body.classroom_ids.map(String) : [];
  if (ids.some(id => !classroom(id))) fail(400, 'Classe inconnue.');
  if (blank(body.title) || blank(body.body)) fail(400, 'Le titre et le message sont obligatoires.');
  db.notices.push({ id: nextId('n'), category: 'message', title: body.title.trim(), body: body.body.trim(), date: today(), classroom_ids: ids, sms: Boolean(body.sms) });
  // The app reports "aux familles de N élève(s)": recipients counts the pupils whose families get it.
  const pupils = db.students.filter(s => !ids.length || ids.includes(s.classroom));
  return { recipients: pupils.length, sms: Boolean(body.sms) };
});

// ---- HTTP plumbing ----
function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', c => { size += c.length; if (size <= 8e6) chunks.push(c); });
    req.on('end', () => {
      if (size > 8e6) return reject(new Failure(413, 'Requête trop volumineuse.'));
      const text = Buffer.concat(chunks).toString('utf8');
      if (!text.trim()) return resolve({});
      try { const v = JSON.parse(text); resolve(v && typeof v === 'object' ? v : {}); } catch { reject(new Failure(400, 'Requête invalide : JSON attendu.')); }
    });
    req.on('error', reject);
  });
}

function reply(res, status, value) {
  if (Buffer.isBuffer(value)) {
    res.writeHead(status, { 'Content-Type': 'application/pdf', 'Content-Length': value.length });
    return res.end(value);
  }
  const text = JSON.stringify(value);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

async function handle(req, res) {
  const url = new URL(req.url, 'http://localhost');
  try {
    let params;
    const found = routes.find(r => r.method === req.method && (params = url.pathname.match(r.pattern)));
    if (!found) fail(404, 'Ressource introuvable.');
    const ctx = { query: url.searchParams, params: params.slice(1), body: await readBody(req) };
    if (found.roles) {
      ctx.token = (req.headers.authorization || '').replace(/^Bearer\s+/i, '');
      ctx.user = tokens.has(ctx.token) ? userById(tokens.get(ctx.token)) : fail(401, 'Session expirée. Reconnectez-vous.');
      if (found.roles.length && !found.roles.includes(ctx.user.role)) fail(403, 'Cette action n’est pas autorisée pour votre profil.');
    }
    reply(res, 200, await found.handler(ctx));
  } catch (e) {
    if (!(e instanceof Failure)) console.error(e);
    reply(res, e instanceof Failure ? e.status : 500, { detail: e instanceof Failure ? e.message : 'Erreur interne du serveur.' });
  }
}

reset();
const port = Number(process.env.PORT) || 8787;
http.createServer(handle).listen(port, '127.0.0.1', () => console.log(`Serveur de test NOTÉO : http://127.0.0.1:${port}/api`));
