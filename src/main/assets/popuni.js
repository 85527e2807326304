// Evaluated by ProveraActivity as (popuni.js)(fillData): writes the jalvorix://provera link's data
// {number, counter, type, total, time} into the verify form. number goes into InvoiceNumberSe,
// each other value into the field of its own name. Input and change events tell the page's own
// scripts of each value; empty values and missing fields are left alone.
function (data) {
  var names = { number: 'InvoiceNumberSe' };
  Object.keys(data || {}).forEach(function (key) {
    var value = data[key];
    var field = document.querySelector('[name="' + (names[key] || key) + '"]');
    if (!field || value === null || value === undefined || value === '') return;
    field.value = value;
    field.dispatchEvent(new Event('input', { bubbles: true }));
    field.dispatchEvent(new Event('change', { bubbles: true }));
  });
}
