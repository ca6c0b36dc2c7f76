/*
 * The plugin's environment, made from the natives that JsNativeBridge put on the global: CommonJS
 * loading, require() with the bundled packages, axios over native HTTP, cookies, localStorage,
 * crypto.getRandomValues, zlib, TextDecoder and timers, and the entry points that PluginHost calls.
 */
(function () {
  var G = globalThis;
  var plugin = null;
  var userVariables = {};
  var modules = {};

  // ---------- bytes <-> Base64, the form in which bytes cross to the natives ----------
  var B64 = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/';
  var B64_VALUES = {};
  for (var i = 0; i < B64.length; i++) B64_VALUES[B64.charAt(i)] = i;

  function toBase64(bytes) {
    var out = [];
    for (var i = 0; i < bytes.length; i += 3) {
      var n = (bytes[i] << 16) | ((bytes[i + 1] || 0) << 8) | (bytes[i + 2] || 0);
      out.push(B64.charAt((n >> 18) & 63) + B64.charAt((n >> 12) & 63)
        + (i + 1 < bytes.length ? B64.charAt((n >> 6) & 63) : '=')
        + (i + 2 < bytes.length ? B64.charAt(n & 63) : '='));
    }
    return out.join('');
  }

  function fromBase64(text) {
    var out = new Uint8Array(Math.floor(text.length * 3 / 4));
    var value = 0, bits = 0, length = 0;
    for (var i = 0; i < text.length; i++) {
      var digit = B64_VALUES[text.charAt(i)];
      if (digit === undefined) continue;
      value = ((value << 6) | digit) & 0xffffff;
      bits += 6;
      if (bits >= 8) {
        bits -= 8;
        out[length++] = (value >> bits) & 255;
      }
    }
    return out.subarray(0, length);
  }

  function toBytes(data) {
    if (data instanceof Uint8Array) return data;
    if (data instanceof ArrayBuffer) return new Uint8Array(data);
    if (ArrayBuffer.isView(data)) return new Uint8Array(data.buffer, data.byteOffset, data.byteLength);
    if (Array.isArray(data)) return Uint8Array.from(data);
    throw new TypeError('需要字节数组');
  }

  function nativeAnswer(text) {
    var answer = JSON.parse(text);
    if (!answer.ok) throw new Error(answer.error || '操作失败');
    return answer.data;
  }

  // ---------- timers: a timer waits through the native delay, then runs ----------
  var timerSeq = 0;
  var cleared = {};

  G.setTimeout = function (fn, ms) {
    var id = ++timerSeq;
    var args = Array.prototype.slice.call(arguments, 2);
    Promise.resolve().then(function () {
      if (cleared[id]) return;
      G.__xyNativeDelay(Number(ms) || 0);
      if (cleared[id]) return;
      try {
        if (typeof fn === 'function') fn.apply(null, args);
      } catch (e) {
        G.__xyNativeLog('error', 'setTimeout 回调异常: ' + (e && e.message ? e.message : e));
      }
    });
    return id;
  };

  G.clearTimeout = function (id) {
    if (id) cleared[id] = true;
  };

  // ---------- web and node utilities ----------
  G.crypto = {
    getRandomValues: function (array) {
      var target = toBytes(array);
      target.set(fromBase64(G.__xyNativeRandomBytes(target.length)));
      return array;
    }
  };

  G.TextDecoder = function (label) {
    this.encoding = label || 'utf-8';
  };
  G.TextDecoder.prototype.decode = function (data) {
    return data === undefined ? '' : G.__xyNativeDecodeText(toBase64(toBytes(data)), this.encoding);
  };

  G.localStorage = {
    getItem: function (key) {
      return nativeAnswer(G.__xyNativeStorageGet(String(key)));
    },
    setItem: function (key, value) {
      G.__xyNativeStorageSet(String(key), String(value));
    },
    removeItem: function (key) {
      G.__xyNativeStorageRemove(String(key));
    }
  };

  function zlibCall(native, type) {
    return function (data) {
      return fromBase64(native(type, toBase64(toBytes(data))));
    };
  }

  modules.zlib = {
    inflateSync: zlibCall(G.__xyNativeInflate, 'zlib'),
    deflateSync: zlibCall(G.__xyNativeDeflate, 'zlib'),
    gunzipSync: zlibCall(G.__xyNativeInflate, 'gzip'),
    gzipSync: zlibCall(G.__xyNativeDeflate, 'gzip'),
    inflateRawSync: zlibCall(G.__xyNativeInflate, 'raw'),
    deflateRawSync: zlibCall(G.__xyNativeDeflate, 'raw')
  };

  modules['@react-native-cookies/cookies'] = {
    set: function (url, cookie) {
      return new Promise(function (resolve) {
        resolve(nativeAnswer(G.__xyNativeCookieSet(url, JSON.stringify(cookie || {}))));
      });
    },
    get: function (url) {
      return new Promise(function (resolve) {
        resolve(nativeAnswer(G.__xyNativeCookieGet(url)));
      });
    },
    flush: function () {
      return new Promise(function (resolve) {
        resolve(nativeAnswer(G.__xyNativeCookieFlush()));
      });
    }
  };

  function require(name) {
    if (Object.prototype.hasOwnProperty.call(modules, name)) return modules[name];
    throw new Error("Cannot find module '" + name + "'");
  }

  var env = {
    getUserVariables: function () {
      return userVariables;
    }
  };

  // ---------- HTTP: axios's adapter over the native requests ----------
  var requestSeq = 0;
  var pending = {};

  function httpAdapter(config) {
    var axios = modules.axios;
    return new Promise(function (resolve, reject) {
      var id = ++requestSeq;
      var headers = config.headers && typeof config.headers.toJSON === 'function' ? config.headers.toJSON() : (config.headers || {});
      var data = config.data;
      var body = data === undefined || data === null ? '' : typeof data === 'string' ? data : String(data);
      pending[id] = { config: config, resolve: resolve, reject: reject };
      G.__xyNativeHttpRequestAsync(
        id,
        (config.method || 'get').toUpperCase(),
        axios.getUri(config),
        JSON.stringify(headers),
        body,
        config.timeout || 0,
        config.maxRedirects === undefined ? 5 : config.maxRedirects,
        config.responseType === 'arraybuffer'
      );
    });
  }

  function settle(request, answer) {
    var AxiosError = modules.axios.AxiosError;
    var config = request.config;
    if (answer.error) {
      request.reject(new AxiosError(answer.error, AxiosError.ERR_NETWORK, config));
      return;
    }
    var response = {
      data: answer.bodyBase64 !== undefined ? fromBase64(answer.bodyBase64) : answer.body,
      status: answer.status,
      statusText: '',
      headers: answer.headers,
      config: config,
      request: { responseURL: answer.url }
    };
    var validate = config.validateStatus;
    if (!validate || validate(response.status)) {
      request.resolve(response);
    } else {
      var code = response.status >= 500 ? AxiosError.ERR_BAD_RESPONSE : AxiosError.ERR_BAD_REQUEST;
      request.reject(new AxiosError('Request failed with status code ' + response.status, code, config, response.request, response));
    }
  }

  G.__xyHttpPump = function () {
    var done = JSON.parse(G.__xyHttpDrain());
    Object.keys(done).forEach(function (id) {
      var request = pending[id];
      delete pending[id];
      if (request) settle(request, JSON.parse(done[id]));
    });
  };

  G.__xyHttpReset = function () {
    G.__xyNativeHttpReset();
    var cancelled = pending;
    pending = {};
    Object.keys(cancelled).forEach(function (id) {
      cancelled[id].reject(new Error('请求已取消'));
    });
  };

  // ---------- entry points of PluginHost ----------
  G.__xyPostSetup = function () {
    var packages = G.__xyPackages || {};
    Object.keys(packages).forEach(function (name) {
      modules[name] = packages[name];
    });
    if (modules.axios) modules.axios.defaults.adapter = httpAdapter;
  };

  G.__xyLoadMusicFree = function (source, url) {
    var module = { exports: {} };
    var run = new Function('require', 'module', 'exports', 'console', 'env', source + '\n//# sourceURL=' + url);
    run(require, module, module.exports, G.console, env);
    var loaded = module.exports;
    if (!loaded || typeof loaded !== 'object') throw new Error('插件未导出对象');
    plugin = loaded;
    var info = {};
    var methods = [];
    Object.keys(loaded).forEach(function (key) {
      if (typeof loaded[key] === 'function') {
        methods.push(key);
      } else {
        info[key] = loaded[key];
      }
    });
    info.methods = methods;
    return JSON.stringify(info);
  };

  G.__xySetUserVars = function (json) {
    userVariables = json ? JSON.parse(json) : {};
  };

  G.__xyCallMusicFree = function (action, payloadJson) {
    if (!plugin) throw new Error('插件未加载');
    if (typeof plugin[action] !== 'function') throw new Error('插件不支持此方法: ' + action);
    var args = payloadJson ? JSON.parse(payloadJson) : [];
    return plugin[action].apply(plugin, Array.isArray(args) ? args : [args]);
  };

  G.__xyOk = function (result) {
    return JSON.stringify({ ok: true, data: result === undefined ? null : result });
  };

  G.__xyErr = function (error) {
    return JSON.stringify({ ok: false, error: error && error.message ? error.message : String(error) });
  };
})();
