// Image export page. The app serves it from https://export-image.example/ and reads back the
// messages it posts through window.RenbevioExportBridge.postMessage(JSON):
//   {action: "renbevio-export-image-ready"}                     page built, preview shown
//   {action: "renbevio-export-image-error", stage, message, stack}
//   {action: "renbevio-export-image-save", name, data, target}  one page drawn as a JPEG data URL
//   {action: "renbevio-export-image-finished"}                  all pages of one export sent
//   {action: "renbevio-export-image-upgrade-watermark"}         the watermark was tapped
//   {action: "renbevio-export-image-close"}
// The app calls window.renbevioSetSubscribed(bool) and window.renbevioCancelExport().
(function () {
  'use strict';

  var data = null;
  var subscribed = false;
  var cancelled = false;
  var busy = false;

  function post(message) {
    var bridge = window.RenbevioExportBridge;
    if (bridge && bridge.postMessage) {
      bridge.postMessage(JSON.stringify(message));
    }
  }

  function fail(stage, error) {
    post({
      action: 'renbevio-export-image-error',
      stage: stage,
      message: String((error && error.message) || error),
      stack: (error && error.stack) || ''
    });
  }

  window.addEventListener('error', function (event) {
    fail('runtime', event.error || event.message);
  });

  window.renbevioCancelExport = function () {
    cancelled = true;
  };

  window.renbevioSetSubscribed = function (value) {
    subscribed = !!value;
    var marks = document.querySelectorAll('.watermark');
    for (var i = 0; i < marks.length; i++) {
      marks[i].style.display = subscribed ? 'none' : '';
    }
  };

  function element(tag, className, text) {
    var node = document.createElement(tag);
    if (className) {
      node.className = className;
    }
    if (text) {
      node.textContent = text;
    }
    return node;
  }

  // The sheets come as whole HTML documents; only their body goes into a page.
  function bodyOf(html) {
    var doc = new DOMParser().parseFromString(html || '', 'text/html');
    var body = doc.body;
    var hidden = body.querySelectorAll('.page-footer, .page-footer-space');
    for (var i = 0; i < hidden.length; i++) {
      hidden[i].parentNode.removeChild(hidden[i]);
    }
    return body.innerHTML;
  }

  function buildPage(sheet, template) {
    var page = element('section', 'page template-' + template);
    if (data.showAvatar) {
      page.appendChild(element('div', 'avatar', data.title || ''));
    }
    var content = element('div', 'content');
    content.innerHTML = bodyOf(sheet.html);
    if (data.ignoreEmptyLines) {
      var paragraphs = content.querySelectorAll('p');
      for (var i = 0; i < paragraphs.length; i++) {
        if (!paragraphs[i].textContent.replace(/\u00a0/g, '').trim() && !paragraphs[i].querySelector('img')) {
          paragraphs[i].parentNode.removeChild(paragraphs[i]);
        }
      }
    }
    page.appendChild(content);
    page.appendChild(element('div', 'footer', data.footer || ''));
    var mark = element('div', 'watermark', 'Renbevio');
    mark.style.display = subscribed ? 'none' : '';
    mark.addEventListener('click', function () {
      post({action: 'renbevio-export-image-upgrade-watermark'});
    });
    page.appendChild(mark);
    return page;
  }

  function button(label, handler) {
    var node = element('button', '', label);
    node.type = 'button';
    node.addEventListener('click', handler);
    return node;
  }

  function build() {
    var app = document.getElementById('app');
    app.innerHTML = '';
    if (data.dark) {
      document.body.className = 'dark';
    }
    if (data.font) {
      var style = element('style');
      style.textContent = '@font-face{font-family:"ExportFont";src:url("' + data.font + '");}.page{font-family:"ExportFont",sans-serif;}';
      document.head.appendChild(style);
    }
    var toolbar = element('div');
    toolbar.id = 'toolbar';
    toolbar.appendChild(button('Save', function () { exportPages('gallery'); }));
    toolbar.appendChild(button('Share', function () { exportPages('system-share'); }));
    toolbar.appendChild(button('WeChat', function () { exportPages('wechat-friend'); }));
    toolbar.appendChild(button('Moments', function () { exportPages('wechat-moments'); }));
    toolbar.appendChild(button('Close', function () { post({action: 'renbevio-export-image-close'}); }));
    app.appendChild(toolbar);
    var pages = element('div');
    pages.id = 'pages';
    var template = Math.max(0, Math.min(8, data.template | 0));
    for (var i = 0; i < data.sheets.length; i++) {
      pages.appendChild(buildPage(data.sheets[i], template));
    }
    app.appendChild(pages);
    try {
      localStorage.setItem('editor', JSON.stringify({template: template, sheets: data.sheets.length}));
    } catch (e) {
      // Storage is only a record of the last preview.
    }
  }

  function readAsDataUrl(blob) {
    return new Promise(function (resolve, reject) {
      var reader = new FileReader();
      reader.onload = function () { resolve(reader.result); };
      reader.onerror = function () { reject(reader.error); };
      reader.readAsDataURL(blob);
    });
  }

  // Images must be inside the drawn SVG, so they are turned into data URLs first.
  function inlineImages(node) {
    var images = node.querySelectorAll('img');
    var jobs = [];
    for (var i = 0; i < images.length; i++) {
      (function (image) {
        jobs.push(fetch(image.src).then(function (response) {
          return response.blob();
        }).then(readAsDataUrl).then(function (url) {
          image.src = url;
        }).catch(function () {
          image.parentNode && image.parentNode.removeChild(image);
        }));
      })(images[i]);
    }
    return Promise.all(jobs);
  }

  function pageStyles() {
    var text = '';
    for (var i = 0; i < document.styleSheets.length; i++) {
      try {
        var rules = document.styleSheets[i].cssRules;
        for (var j = 0; j < rules.length; j++) {
          text += rules[j].cssText + '\n';
        }
      } catch (e) {
        // A sheet that cannot be read is left out.
      }
    }
    return text;
  }

  function drawPage(page) {
    var width = page.offsetWidth;
    var height = page.offsetHeight;
    var clone = page.cloneNode(true);
    var mark = clone.querySelector('.watermark');
    if (mark && subscribed) {
      mark.parentNode.removeChild(mark);
    }
    return inlineImages(clone).then(function () {
      clone.style.margin = '0';
      var xhtml = new XMLSerializer().serializeToString(clone);
      var svg = '<svg xmlns="http://www.w3.org/2000/svg" width="' + width + '" height="' + height + '">' +
        '<foreignObject x="0" y="0" width="100%" height="100%">' +
        '<div xmlns="http://www.w3.org/1999/xhtml"><style>' + pageStyles() + '</style>' + xhtml + '</div>' +
        '</foreignObject></svg>';
      return new Promise(function (resolve, reject) {
        var image = new Image();
        image.onload = function () {
          var scale = Math.max(1, window.devicePixelRatio || 1);
          var canvas = document.createElement('canvas');
          canvas.width = Math.ceil(width * scale);
          canvas.height = Math.ceil(height * scale);
          var context = canvas.getContext('2d');
          context.fillStyle = window.getComputedStyle(page).backgroundColor || '#ffffff';
          context.fillRect(0, 0, canvas.width, canvas.height);
          context.scale(scale, scale);
          context.drawImage(image, 0, 0);
          resolve(canvas.toDataURL('image/jpeg', 0.92));
        };
        image.onerror = function () { reject(new Error('page could not be drawn')); };
        image.src = 'data:image/svg+xml;charset=utf-8,' + encodeURIComponent(svg);
      });
    });
  }

  function exportPages(target) {
    if (busy) {
      return;
    }
    busy = true;
    cancelled = false;
    var pages = document.querySelectorAll('#pages .page');
    var base = (data.title || 'renbevio').replace(/[\\/:*?"<>|\s]+/g, '_');
    var index = 0;
    function next() {
      if (cancelled) {
        busy = false;
        return Promise.resolve();
      }
      if (index >= pages.length) {
        busy = false;
        post({action: 'renbevio-export-image-finished'});
        return Promise.resolve();
      }
      var number = index++;
      return drawPage(pages[number]).then(function (url) {
        post({
          action: 'renbevio-export-image-save',
          name: pages.length > 1 ? base + '_' + (number + 1) : base,
          data: url,
          target: target,
          index: number,
          total: pages.length
        });
        return next();
      });
    }
    next().catch(function (error) {
      busy = false;
      fail('export', error);
    });
  }

  fetch('data.json').then(function (response) {
    if (!response.ok) {
      throw new Error('data.json: HTTP ' + response.status);
    }
    return response.json();
  }).then(function (json) {
    data = json;
    subscribed = !!json.subscribed;
    build();
    post({action: 'renbevio-export-image-ready'});
  }).catch(function (error) {
    fail('load', error);
  });
})();
