// Entry of plugin/packages_bundle.js: leaves the packages that plugins require on the global,
// where host_shim.js's __xyPostSetup takes them into require().
globalThis.__xyPackages = {
  axios: require('axios'),
  cheerio: require('cheerio'),
  'crypto-js': require('crypto-js'),
  dayjs: require('dayjs'),
  qs: require('qs'),
  he: require('he'),
  'big-integer': require('big-integer'),
};
