// Footnotes of a PDF export. The exporter adds this script, with window.__renbevioPdfFootnoteConfig,
// to documents that have a <section class="footnotes">. The footnotes stay together at the end of
// the document; this script applies the image limits of the config to them, drops empty footnote
// paragraphs unless keepEmptyLines is set, and then marks the body
// data-renbevio-pdf-footnotes="ready", which the app waits for before it prints.
(function () {
  'use strict';
  var config = window.__renbevioPdfFootnoteConfig || {};

  function layout() {
    var body = document.body;
    if (!body) {
      return;
    }
    body.setAttribute('data-renbevio-pdf-stage', 'footnotes');
    var section = document.querySelector('section.footnotes');
    if (section) {
      var images = section.querySelectorAll('img');
      for (var i = 0; i < images.length; i++) {
        images[i].style.maxWidth = (config.footnoteImageMaxWidth || 160) + 'px';
        images[i].style.maxHeight = (config.footnoteImageMaxHeight || 106) + 'px';
      }
      if (!config.keepEmptyLines) {
        var paragraphs = section.querySelectorAll('p');
        for (var j = 0; j < paragraphs.length; j++) {
          var p = paragraphs[j];
          if (!p.textContent.replace(/\u00a0/g, '').trim() && !p.querySelector('img')) {
            p.parentNode.removeChild(p);
          }
        }
      }
    }
    body.setAttribute('data-renbevio-pdf-footnotes', 'ready');
  }

  if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', layout);
  } else {
    layout();
  }
})();
