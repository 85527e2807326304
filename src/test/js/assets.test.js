// ProveraActivity's assets on a jsdom page, evaluated as ProveraActivity evaluates them.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const asset = (name) => fs.readFileSync(path.join(__dirname, '../../main/assets', name), 'utf8');
const SUF = 'https://suf.purs.gov.rs/v/?vl=A1B2C3';

test('popuni.js fills the verify form from the link data', () => {
  const dom = new JSDOM('<form><input name="InvoiceNumberSe"><input name="counter">' +
    '<input name="type" value="Промет"><input name="total"></form>', { runScripts: 'outside-only' });
  const events = [];
  for (const type of ['input', 'change']) {
    dom.window.document.addEventListener(type, (e) => events.push(type + ' ' + e.target.name));
  }
  const data = { number: 'AB12CD34-AB12CD34-42', counter: '42/58ПП', type: '', total: '1250,00', time: '24.12.2026.' };
  dom.window.eval('(' + asset('popuni.js') + ')(' + JSON.stringify(data) + ')');
  const value = (name) => dom.window.document.querySelector(`[name="${name}"]`).value;
  assert.deepStrictEqual(['InvoiceNumberSe', 'counter', 'type', 'total'].map(value),
    ['AB12CD34-AB12CD34-42', '42/58ПП', 'Промет', '1250,00']);
  assert.deepStrictEqual(events, ['input InvoiceNumberSe', 'change InvoiceNumberSe',
    'input counter', 'change counter', 'input total', 'change total']);
});

function page(html) {
  const dom = new JSDOM(html, { runScripts: 'outside-only' });
  const found = [];
  dom.window.JalvoRixProvera = { found: (url) => found.push(url) };
  const script = asset('jsQR.js') + '\n;' + asset('trazi.js');
  dom.window.eval(script);
  dom.window.eval(script);
  return { dom, found };
}

test('trazi.js reports the receipt link on the page once, and no other link', () => {
  const { dom, found } = page(`<a href="https://suf.purs.gov.rs/verify">x</a><a href="${SUF}">x</a><a href="${SUF}2">x</a>`);
  assert.strictEqual(typeof dom.window.jsQR, 'function');
  assert.deepStrictEqual(found, [SUF]);
  dom.window.close();
});

test('trazi.js goes on watching and reports a link that appears later', async () => {
  const { dom, found } = page('<a href="https://suf.purs.gov.rs/verify">x</a>');
  await new Promise((resolve) => setTimeout(resolve, 600));
  assert.deepStrictEqual(found, []);
  dom.window.document.body.insertAdjacentHTML('beforeend', `<a href="${SUF}">x</a>`);
  await new Promise((resolve) => setTimeout(resolve, 1100));
  assert.deepStrictEqual(found, [SUF]);
  dom.window.close();
});
