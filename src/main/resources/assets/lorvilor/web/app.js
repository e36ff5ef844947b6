// The settings page. It talks only to the game client that served it (WebBridge); calls to
// /api/server are passed on to the game server (WebAdmin) over the game connection.
'use strict';

// Every API call needs the session token from the link the game opened.
const TOKEN = new URLSearchParams(location.search).get('t') || '';

/** GET without a body, POST with one; always resolves to an object with "ok". */
async function call(path, body) {
  const init = {headers: {'X-AMW-Token': TOKEN}};
  if (body !== undefined) {
    init.method = 'POST';
    init.headers['Content-Type'] = 'application/json';
    init.body = JSON.stringify(body);
  }
  let response, text;
  try {
    response = await fetch(path, init);
    text = await response.text();
  } catch (e) {
    return {ok: false, error: 'The game does not answer (' + e.message + ').'};
  }
  try {
    return JSON.parse(text);
  } catch (e) {
    return {ok: false, error: text || 'HTTP ' + response.status};
  }
}

const server = (action, data) => call('/api/server', {action, data: data || {}});

function el(tag, text, className) {
  const e = document.createElement(tag);
  if (text !== undefined) e.textContent = text;
  if (className) e.className = className;
  return e;
}

/** The message line of a section; extra is an optional button shown after it. */
function show(section, text, bad, extra) {
  const line = document.querySelector('#' + section + ' .message');
  line.textContent = text;
  line.className = 'message ' + (bad ? 'bad' : 'good');
  if (extra) line.append(' ', extra);
}

// ---- Config files (client.toml locally, the server's files through WebAdmin) ----

const PANELS = {
  client: {
    load: () => call('/api/local/settings'),
    save: (changes, force) => call('/api/local/settings', {changes, force}),
  },
  server: {
    load: () => server('load'),
    save: (changes, force) => server('save', {changes, force}),
  },
};
/** Per panel: "file path" to {file, path, value, old} of the edited values. */
const edits = {client: new Map(), server: new Map()};

async function loadPanel(name) {
  const answer = await PANELS[name].load();
  if (!answer.ok) return show(name, answer.error, true);
  render(name, answer.files);
}

function render(name, files) {
  const box = document.querySelector('#' + name + ' .files');
  box.textContent = '';
  edits[name].clear();
  for (const file of files) {
    box.append(el('h3', file.name + (file.mod ? ' (' + file.mod + ')' : '')));
    if (!file.loaded) {
      box.append(el('p', 'This file is not loaded.'));
      continue;
    }
    const comments = new Map(file.sections.map(s => [s.path, s.comment || '']));
    const table = el('table');
    let section = null;
    for (const value of file.values) {
      const dot = value.path.lastIndexOf('.');
      const sectionPath = dot < 0 ? '' : value.path.slice(0, dot);
      if (sectionPath !== section) {
        section = sectionPath;
        const th = el('th', '[' + section + ']');
        th.colSpan = 3;
        if (comments.get(section)) th.append(el('small', comments.get(section)));
        table.insertRow().append(th);
      }
      const row = table.insertRow();
      row.dataset.key = file.id + ' ' + value.path;
      const label = el('td', value.path.slice(dot + 1));
      if (value.comment) label.append(el('small', value.comment));
      const field = el('td');
      field.append(input(value, changed => {
        edits[name].set(row.dataset.key, {file: file.id, path: value.path, value: changed, old: value.value});
        row.className = 'changed';
      }));
      row.append(label, field, el('td', hint(value)));
    }
    box.append(table);
  }
}

function hint(value) {
  const range = value.min !== undefined ? value.min + ' to ' + value.max + ', ' : '';
  return range + 'default ' + JSON.stringify(value.default);
}

/** A field for one value; onChange gets the typed JSON value the server converts strictly. */
function input(value, onChange) {
  let e;
  if (value.type === 'bool') {
    e = el('input');
    e.type = 'checkbox';
    e.checked = value.value;
    e.onchange = () => onChange(e.checked);
  } else if (value.type === 'enum') {
    e = el('select');
    for (const option of value.options) e.append(new Option(option, option, false, option === value.value));
    e.onchange = () => onChange(e.value);
  } else if (value.type === 'list') {
    // One entry per line; numbers stay numbers when the default list holds numbers.
    e = el('textarea');
    e.value = value.value.join('\n');
    const kind = typeof value.default[0];
    e.onchange = () => onChange(e.value.split('\n').map(s => s.trim()).filter(s => s !== '')
        .map(s => kind === 'number' && !isNaN(s) ? Number(s) : kind === 'boolean' ? s === 'true' : s));
  } else if (value.type === 'int' || value.type === 'long' || value.type === 'double') {
    // A text field, so whatever is typed reaches the server and its range check answers.
    e = el('input');
    e.inputMode = 'decimal';
    e.value = value.value;
    e.onchange = () => onChange(e.value.trim() !== '' && !isNaN(e.value) ? Number(e.value) : e.value);
  } else if (value.type === 'string') {
    e = el('input');
    e.value = value.value;
    e.onchange = () => onChange(e.value);
  } else {
    e = el('code', JSON.stringify(value.value));
  }
  return e;
}

async function savePanel(name, force) {
  const changes = [...edits[name].values()];
  if (!changes.length) return show(name, 'Nothing changed.');
  const answer = await PANELS[name].save(changes, force);
  if (answer.ok) {
    render(name, answer.files);
    return show(name, 'Saved (' + answer.changed + ' changed).');
  }
  let text = answer.error;
  for (const row of document.querySelectorAll('#' + name + ' tr.bad')) row.className = 'changed';
  for (const problem of answer.problems || []) {
    text += '\n' + problem.file + ' ' + problem.path + ': ' + problem.error;
    const row = document.querySelector('#' + name + ' tr[data-key="' + CSS.escape(problem.file + ' ' + problem.path) + '"]');
    if (row) row.className = 'bad';
  }
  for (const conflict of answer.conflicts || []) {
    text += '\n' + conflict.file + ' ' + conflict.path + ' is now ' + JSON.stringify(conflict.value);
  }
  // Someone else changed these values meanwhile: saving again overwrites their change.
  let again;
  if (answer.conflict) {
    again = el('button', 'Save anyway');
    again.onclick = () => savePanel(name, true);
  }
  show(name, text, true, again);
}

// ---- Factions ----

let factions = {};
const select = document.getElementById('faction');
const editor = document.getElementById('faction-json');

async function loadFactions() {
  const answer = await server('factions');
  if (!answer.ok) return show('factions', answer.error, true);
  fillFactions(answer, select.value);
}

/** Takes the factions of a factions or faction_save answer, keeping the chosen one. */
function fillFactions(answer, chosen) {
  factions = answer.factions;
  select.textContent = '';
  for (const id of Object.keys(factions)) {
    const name = (factions[id].name || id) + (answer.active.includes(id) ? '' : ' (not loaded)');
    select.append(new Option(name, id, false, id === chosen));
  }
  showFaction();
}

function showFaction() {
  editor.value = select.value ? JSON.stringify(factions[select.value], null, 2) : '';
}

/** The faction as edited, or null after saying why it can't be read. */
function edited() {
  try {
    return JSON.parse(editor.value);
  } catch (e) {
    show('factions', 'This is not valid JSON: ' + e.message, true);
    return null;
  }
}

async function takeHand() {
  const faction = edited();
  if (!faction) return;
  const answer = await server('banner_hand');
  if (!answer.ok) return show('factions', answer.error, true);
  faction.banner = Object.assign(faction.banner || {}, {base: answer.base, patterns: answer.patterns});
  editor.value = JSON.stringify(faction, null, 2);
  show('factions', 'The design is in the faction now. Save to keep it.');
}

function takePainting() {
  const picker = document.getElementById('painting');
  const file = picker.files[0];
  // Cleared, so picking the same file again is noticed too.
  picker.value = '';
  const faction = edited();
  if (!file || !faction) return;
  if (!faction.banner) return show('factions', 'Give the faction a banner design (base colour) first.', true);
  const reader = new FileReader();
  reader.onload = () => {
    faction.banner.painting = reader.result.slice(reader.result.indexOf(',') + 1);
    editor.value = JSON.stringify(faction, null, 2);
    show('factions', 'The painting is in the faction now. Save to keep it.');
  };
  reader.readAsDataURL(file);
}

async function saveFaction() {
  const faction = edited();
  if (!faction) return;
  const id = select.value;
  const answer = await server('faction_save', {id, faction});
  if (!answer.ok) return show('factions', answer.error, true);
  fillFactions(answer, id);
  show('factions', ['Saved.'].concat(answer.warnings).join('\n'), answer.warnings.length > 0);
}

async function give() {
  const answer = await server('banner_give', {id: select.value});
  show('factions', answer.ok ? 'The banner is in your inventory.' : answer.error, !answer.ok);
}

// ---- Start ----

async function start() {
  const status = await call('/api/local/status');
  document.getElementById('status').textContent = !status.ok ? status.error
      : status.connected ? 'Server: ' + status.server + ' - signed in as ' + status.player
      : 'Not connected to a server.';
  for (const name of Object.keys(PANELS)) {
    document.querySelector('#' + name + ' .save').onclick = () => savePanel(name, false);
    document.querySelector('#' + name + ' .reload').onclick = () => loadPanel(name);
    loadPanel(name);
  }
  select.onchange = showFaction;
  document.getElementById('give').onclick = give;
  document.getElementById('hand').onclick = takeHand;
  document.getElementById('painting').onchange = takePainting;
  document.getElementById('faction-save').onclick = saveFaction;
  document.querySelector('#factions .reload').onclick = loadFactions;
  loadFactions();
}

start();
