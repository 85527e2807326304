// Evaluated by ProveraActivity on every page of the tax authority's host, after jsQR.js in the
// same script, and possibly more than once on one page. Looks for the found receipt's link,
// https://(sandbox.)suf.purs.gov.rs/v/?vl=..., in the page's links and in the QR images that it
// shows, and hands it to JalvoRixProvera.found once. The result can appear after the page's
// scripts have run, so the page is looked at again every half second until it is found.
(function () {
  if (window.jalvorixTrazi) return;
  window.jalvorixTrazi = true;
  var pattern = /^https?:\/\/(sandbox\.)?suf\.purs\.gov\.rs\/v\/?\?vl=/;

  // The text of a QR code in a loaded image, or null; an image of another origin cannot be read.
  function qr(image) {
    if (typeof jsQR !== 'function' || !image.complete || !image.naturalWidth) return null;
    try {
      var canvas = document.createElement('canvas');
      canvas.width = image.naturalWidth;
      canvas.height = image.naturalHeight;
      var context = canvas.getContext('2d');
      context.drawImage(image, 0, 0);
      var code = jsQR(context.getImageData(0, 0, canvas.width, canvas.height).data, canvas.width, canvas.height);
      return code && code.data;
    } catch (e) {
      return null;
    }
  }

  function look() {
    var found = null;
    var links = document.querySelectorAll('a[href]');
    for (var i = 0; !found && i < links.length; i++) {
      if (pattern.test(links[i].href)) found = links[i].href;
    }
    for (var j = 0; !found && j < document.images.length; j++) {
      var text = qr(document.images[j]);
      if (text && pattern.test(text)) found = text;
    }
    if (!found) return;
    clearInterval(watch);
    JalvoRixProvera.found(found);
  }

  var watch = setInterval(look, 500);
  look();
})();
